/*
 * Writes the localized text tables, two bitmap fonts and cutscenes.bin through the Gen helpers.
 * run writes the locale and language lists, then six string tables per locale, gathering every
 * non-space character they use into a sorted set along with printable ASCII and some accented
 * letters. That set goes to font, which picks a hash mask, packs outlined glyphs into one atlas
 * and writes a plain font and an inverted font. cutscenes writes the portraits and the script
 * last.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.TreeSet;

/**
 * Texts (GameCanvas.loadTexts), the two fonts (BitmapFont) and cutscenes.bin (GameCanvas.loadResources(6)).
 * Each text table is {English, Italian}; ids as the code reads them.
 */
class GenTexts {
    /**
     * The position in LOC is the index l that picks a column from every two-entry table below, so
     * a new locale needs a matching entry in each of them.
     */
    static final String[] LOC = {"en", "it"};

    // menu ids: rows, menu titles (GameCanvas.screenIds), confirm pages 40..42, 45 (GameCanvas.pageKeys)
    static final String[][] MENU = {{
        "Yes", "No", "Play", "Help", "Awards", "Options", "About", "Cheats", "Exit", "Continue",
        "Quit stage", "Main menu", "How to play", "Controls", "Items", "Tips", "Sound", "Language",
        "Reset progress", "Credits", "Zone %n%", "Stage %n%", "Music: On", "Music: Off",
        "Vibration: On", "Vibration: Off", "Music test: %n%", "Boss test: %n%", "Start room: %n%",
        "Unlock all: %b%", "Endless lives: %b%", "Free bombs: %b%", "Show credits", "Pause",
        "Play music?", "Select zone", "Select stage", "Quit stage?", "Exit game?", "Reset?",
        "Your progress in this stage will be lost.", "Do you really want to exit?",
        "All scores and awards will be erased.", "Stage clear!", "Awards %n%/%m%",
        "Total score: %score%", "More games"
    }, {
        "Sì", "No", "Gioca", "Aiuto", "Trofei", "Opzioni", "Info", "Trucchi", "Esci", "Continua",
        "Abbandona", "Menu principale", "Come si gioca", "Comandi", "Oggetti", "Consigli", "Audio",
        "Lingua", "Azzera progressi", "Crediti", "Zona %n%", "Livello %n%", "Musica: Sì",
        "Musica: No", "Vibrazione: Sì", "Vibrazione: No", "Test musica: %n%", "Test boss: %n%",
        "Stanza: %n%", "Sblocca tutto: %b%", "Vite infinite: %b%", "Bombe gratis: %b%",
        "Titoli di coda", "Pausa", "Vuoi la musica?", "Scegli la zona", "Scegli livello",
        "Abbandonare?", "Uscire?", "Azzerare?", "I progressi di questo livello andranno persi.",
        "Vuoi davvero uscire dal gioco?", "Tutti i punteggi e i trofei saranno cancellati.",
        "Livello superato!", "Trofei %n%/%m%", "Punteggio totale: %score%", "Più giochi"
    }};

    static final String[][] MISC = {{
        "On", "Off", "Press any key", "Paused", "Loading...", "%n%/%m%", "Locked", "???", "Zone",
        "Stages", "Best", "Forest", "Caves", "Fortress", "Zone %zone% - Stage %stage%", "Game over",
        "Zone", "Stage", "Score", "Destroy the towers!", "Switch on the beacon!",
        "Switch on all the beacons!", "Guard the door!", "Guard both doors!",
        "Defeat the boss!", "Room cleared!", "New best score!", "New stage unlocked!",
        "New zone unlocked!", "Award unlocked!"
    }, {
        "Attivo", "Spento", "Premi un tasto", "Pausa", "Caricamento...", "%n%/%m%", "Bloccato",
        "???", "Zona", "Livelli", "Record", "Foresta", "Grotte", "Fortezza",
        "Zona %zone% - Livello %stage%", "Partita finita", "Zona", "Livello", "Punti",
        "Distruggi le torri!", "Accendi il faro!", "Accendi tutti i fari!", "Difendi la porta!",
        "Difendi le due porte!", "Sconfiggi il boss!", "Stanza superata!", "Nuovo record!",
        "Nuovo livello!", "Nuova zona!", "Trofeo sbloccato!"
    }};

    // help pages: 0 About (title menu 6), 1 Credits (19), 2..5 the help menu's topics (12..15)
    static final String[][] HELP = {{
        "Touch Action<brk>Version %version%<brk>Fight your way through three zones and drive"
            + " the monsters out of the land.",
        "Touch Action<brk>Made by the Touch Action developers.<brk>Thanks for playing!",
        "A stage is made of rooms. When you land in a room, its goal is shown: reach it and"
            + " the way on opens.<brk>Clear every room to finish the stage. The last stage of"
            + " each zone ends with a boss.",
        "2 4 6 8 or arrows: move.<brk>1 3 7 9: move diagonally.<brk>Your hero fires by"
            + " himself at enemies ahead.<brk>5 or Fire: bomb.<brk>Right soft key: pause.<brk>"
            + "Touch screen: use the pad and the big button.",
        "Defeated enemies may drop items.<brk>Heart: extra life.<brk>Bomb part: collect 5 to"
            + " get a bomb.<brk>Triple shot, power shot: stronger fire for a while.<brk>Burst:"
            + " shots in all directions.<brk>Gems: points.",
        "Keep moving: a still target is an easy one.<brk>Save your bomb for crowded rooms and"
            + " bosses.<brk>Finish a stage without being hit to earn an award."
    }, {
        "Touch Action<brk>Versione %version%<brk>Attraversa tre zone e caccia i mostri da"
            + " queste terre.",
        "Touch Action<brk>Realizzato dagli sviluppatori di Touch Action.<brk>Grazie per aver"
            + " giocato!",
        "Ogni livello è fatto di stanze. Quando entri in una stanza compare il suo obiettivo:"
            + " raggiungilo e la strada si apre.<brk>Supera tutte le stanze per finire il"
            + " livello. L'ultimo livello di ogni zona finisce con un boss.",
        "2 4 6 8 o frecce: muoviti.<brk>1 3 7 9: in diagonale.<brk>Il tuo eroe spara da solo"
            + " ai nemici davanti a lui.<brk>5 o Fuoco: bomba.<brk>Tasto destro: pausa.<brk>"
            + "Schermo tattile: usa la croce e il pulsante grande.",
        "I nemici sconfitti possono lasciare oggetti.<brk>Cuore: una vita in più.<brk>Pezzo di"
            + " bomba: raccogline 5 per avere una bomba.<brk>Tiro triplo, tiro potente: fuoco"
            + " più forte per un po'.<brk>Raffica: colpi in tutte le direzioni.<brk>Gemme: punti.",
        "Muoviti sempre: un bersaglio fermo è facile da colpire.<brk>Tieni la bomba per le"
            + " stanze affollate e per i boss.<brk>Finisci un livello senza essere colpito per"
            + " vincere un trofeo."
    }};

    static final String[][] CREDITS = {{
        "Touch Action", "Game design<brk>The Touch Action developers", "Programming<brk>"
            + "The Touch Action developers", "Art and music<brk>The Touch Action developers",
        "Thanks for playing!"
    }, {
        "Touch Action", "Progetto<brk>Gli sviluppatori di Touch Action", "Programmazione<brk>"
            + "Gli sviluppatori di Touch Action", "Grafica e musica<brk>Gli sviluppatori di"
            + " Touch Action", "Grazie per aver giocato!"
    }};

    // name, description; award i is GameCanvas.awardStats[i] reaching GameCanvas.awardGoals[i]
    static final String[][] AWARDS = {{
        "First Steps", "Clear your first stage.", "Regular", "Start 25 stages.",
        "Never Give Up", "Get a game over 10 times.", "Big Bang", "Set off a bomb in zone 1.",
        "Shock Wave", "Set off a bomb in zone 2.", "Firestorm", "Set off a bomb in zone 3.",
        "Champion", "Clear the last stage of zone 3.", "Untouchable",
        "Clear a stage without being hit.", "Millionaire", "Score 1,000,000 points in all."
    }, {
        "Primi passi", "Supera il tuo primo livello.", "Habitué", "Inizia 25 livelli.",
        "Mai arrendersi", "Perdi 10 partite.", "Big Bang", "Usa una bomba nella zona 1.",
        "Onda d'urto", "Usa una bomba nella zona 2.", "Tempesta di fuoco",
        "Usa una bomba nella zona 3.", "Campione", "Supera l'ultimo livello della zona 3.",
        "Intoccabile", "Supera un livello senza essere colpito.", "Milionario",
        "Totalizza 1.000.000 di punti."
    }};

    // cutscene script: cutscene, speaker (0 left, 1 right), frame offset; entry i says dialogue line i.
    // Portrait = speaker + offset: 0 hero of zone 1, 1 commander, 2 hero of zone 2, 3 monster chief, 4 hero of zone 3.
    static final int[][] SCRIPT = {
        {0, 1, 0}, {0, 0, 0}, {1, 1, 0}, {1, 0, 2}, {2, 1, 0}, {2, 0, 4}, {3, 1, 0}, {3, 0, 0},
        {4, 1, 2}, {4, 0, 0}, {5, 1, 2}, {5, 0, 2}, {6, 1, 2}, {6, 0, 4}, {7, 1, 0}, {7, 0, 0},
        {7, 0, 2}, {7, 0, 4}
    };
    /**
     * SCRIPT entry i speaks line i here (cutscenes stores i as the line index), so a line added or
     * moved here needs a SCRIPT entry at the same position.
     */
    static final String[][] DIALOGUE = {{
        "Monsters have taken the forest. We need you out there!", "Leave it to me, Commander.",
        "The forest is safe, but now the caves are full of them.", "My turn. I know those caves well.",
        "Their chief hides in the old fortress.", "Then that is where I am going.",
        "Well done! More of them are gathering deeper in the woods.", "I'll keep going.",
        "You have come far enough, little hero.", "Get out of my forest!",
        "My guards will crush you!", "They did not stop my friend. They won't stop me.",
        "So you made it to my fortress.", "And this is where it ends!",
        "The monsters are gone. Well done, all of you!", "We did it together.",
        "The caves are quiet again.", "Time for a long rest!"
    }, {
        "I mostri hanno invaso la foresta. Abbiamo bisogno di te!", "Ci penso io, comandante.",
        "La foresta è salva, ma ora le grotte ne sono piene.", "Tocca a me. Conosco bene quelle grotte.",
        "Il loro capo si nasconde nella vecchia fortezza.", "Allora è lì che andrò.",
        "Ben fatto! Altri mostri si radunano nel cuore del bosco.", "Vado avanti.",
        "Sei arrivato fin troppo lontano, piccolo eroe.", "Fuori dalla mia foresta!",
        "Le mie guardie ti schiacceranno!", "Non hanno fermato il mio amico. Non fermeranno me.",
        "Così sei arrivato alla mia fortezza.", "Ed è qui che finisce!",
        "I mostri se ne sono andati. Bravi, tutti quanti!", "Ce l'abbiamo fatta insieme.",
        "Le grotte sono di nuovo tranquille.", "È ora di un lungo riposo!"
    }};

    static void run() throws Exception {
        Gen.write("locales.bin", Gen.strings(LOC));
        Gen.write("langs.bin", Gen.strings("English", "Italiano"));
        // The TreeSet keeps each character once, in ascending order, and font builds its glyph
        // list from that order.
        TreeSet<Character> cs = new TreeSet<Character>();
        // Printable ASCII from 33 to 126 is always in the font, even where no text uses it; space
        // (32) is left out.
        for (char c = 33; c < 127; c++) cs.add(c);
        for (char c : "àèéìòùÀÈÉÌÒÙ©".toCharArray()) cs.add(c);
        for (int l = 0; l < LOC.length; l++) {
            // t and f run in parallel, so t[i] goes to the file named by f[i], for example MENU[1]
            // to it_menu.bin.
            String[][] t = {MENU[l], MISC[l], HELP[l], DIALOGUE[l], CREDITS[l], AWARDS[l]};
            String[] f = {"menu", "misc", "help", "dialogue", "credits", "awards"};
            for (int i = 0; i < f.length; i++) {
                Gen.write(LOC[l] + "_" + f[i] + ".bin", Gen.strings(t[i]));
                // Spaces get no glyph because the font header carries a space width instead.
                for (String s : t[i]) for (char c : s.toCharArray()) if (c != ' ') cs.add(c);
            }
        }
        // A flat string of the sorted set, which place then hashes into slots.
        StringBuilder chars = new StringBuilder();
        for (char c : cs) chars.append(c);
        font(chars.toString());
        cutscenes();
    }

    /** Both fonts: same glyph boxes; white with a dark outline (readable on any
     * background), and dark with the outline left clear; the outline is the gap between glyphs (spacing 0). */
    static void font(String chars) throws IOException {
        // Headless mode lets Font and BufferedImage render without a display.
        System.setProperty("java.awt.headless", "true");
        int n = chars.length(), mask = 0, best = Integer.MAX_VALUE;
        // Tries every mask from 1 to 0x7fff with a full dry run of place. The strict < keeps the
        // smallest mask among those that tie on the fewest collision steps.
        for (int m = 1; m < 0x8000; m++) { // the mask that makes the fewest probes
            int p = place(chars, m, null);
            if (p < best) { best = p; mask = m; }
        }
        // A second run with the chosen mask fills slot. Glyph index i means slot[i] from here on,
        // in the atlas arrays and in the string written to the file.
        char[] slot = new char[n];
        place(chars, mask, slot);
        Font f = new Font("DejaVu Sans", Font.BOLD, 11);
        // base is the baseline row within a text line. cell is the square scratch image for one
        // glyph. aw is the fixed atlas width.
        int base = 9, cell = 24, aw = 256;
        int[] gx = new int[n], gy = new int[n], gw = new int[n], gh = new int[n], go = new int[n];
        boolean[][] ink = new boolean[n][];
        int x = 0, y = 0, rowH = 0;
        for (int i = 0; i < n; i++) {
            // Each glyph is drawn alone on a fresh transparent image, so the bounding-box scan
            // sees only its own pixels.
            BufferedImage im = new BufferedImage(cell, cell, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = im.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(f);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(slot[i]), 4, 16); // baseline at row 16 = line row 9
            g.dispose();
            // The box starts inverted, so the scan below shrinks it to the tight box around pixels
            // with alpha over 127.
            int x0 = cell, x1 = -1, y0 = cell, y1 = -1;
            for (int py = 0; py < cell; py++)
                for (int px = 0; px < cell; px++)
                    if ((im.getRGB(px, py) >>> 24) > 127) {
                        x0 = Math.min(x0, px); x1 = Math.max(x1, px); y0 = Math.min(y0, py); y1 = Math.max(y1, py);
                    }
            gw[i] = x1 - x0 + 3; // ink plus a 1-pixel outline
            gh[i] = y1 - y0 + 3;
            // Vertical offset of the box from the line top. y0 - 1 is the outline's top row in the
            // cell, and subtracting 16 - base = 7 turns cell rows into line rows. Ink starting at
            // row 8 gives 8 - 1 - 7 = 0; ink starting at row 6 gives -2.
            go[i] = y0 - 1 - (16 - base);
            // The ink mask keeps a clear one-pixel border on every side, which is where the
            // outline is drawn.
            ink[i] = new boolean[gw[i] * gh[i]];
            for (int py = y0; py <= y1; py++)
                for (int px = x0; px <= x1; px++)
                    ink[i][(py - y0 + 1) * gw[i] + px - x0 + 1] = (im.getRGB(px, py) >>> 24) > 127;
            // Shelf packing: a box that would pass the 256-px width starts a new row below the
            // tallest box of the current row. At x = 250, a box 8 wide wraps to x = 0.
            if (x + gw[i] > aw) { x = 0; y += rowH; rowH = 0; }
            gx[i] = x; gy[i] = y; x += gw[i]; rowH = Math.max(rowH, gh[i]);
        }
        // The atlas is only as tall as the rows actually used.
        int ah = y + rowH;
        String[] names = {"font_12x11.cf", "font-inv_12x11.cf"};
        // Each pair is {ink colour, outline colour}. The inverted font's outline is 0, fully
        // transparent, which leaves the outline clear.
        int[][] colours = {{0xffffffff, 0xff101828}, {0xff101840, 0}};
        for (int k = 0; k < 2; k++) {
            int[] px = new int[aw * ah];
            for (int i = 0; i < n; i++)
                for (int py = 0; py < gh[i]; py++)
                    for (int qx = 0; qx < gw[i]; qx++) {
                        // Pixels with no ink and no inked neighbour stay 0, transparent.
                        int c = 0, p = py * gw[i] + qx;
                        if (ink[i][p]) c = colours[k][0];
                        else
                            for (int d = 0; d < 9; d++) {
                                // d walks the 3x3 block around the pixel. Any inked neighbour
                                // inside the box turns the pixel into outline.
                                int ox = qx + d % 3 - 1, oy = py + d / 3 - 1;
                                if (ox >= 0 && oy >= 0 && ox < gw[i] && oy < gh[i] && ink[i][oy * gw[i] + ox]) c = colours[k][1];
                            }
                        // Boxes never overlap after packing, so each atlas pixel is written by one
                        // glyph at most.
                        px[(gy[i] + py) * aw + gx[i] + qx] = c;
                    }
            byte[] png = Gen.png(aw, ah, px);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            o.write(new byte[] {0, 0, 4, 13, 12, 11}); // unused, spacing, space width, line stride, default width, line height
            // The characters are stored in slot order. writeUTF puts a 16-bit byte length before
            // them.
            o.writeUTF(new String(slot));
            // The mask is stored so the reader hashes with the same mask that place used.
            o.writeShort(mask);
            for (int i = 0; i < n; i++) {
                // Each glyph record holds 7 bytes. go is written as a single byte, which can also
                // carry the small negative offsets.
                o.writeShort(gx[i]); o.writeShort(gy[i]); o.writeByte(gw[i]); o.writeByte(gh[i]); o.writeByte(go[i]);
            }
            // The PNG follows its length, written as a 16-bit value.
            o.writeShort(png.length);
            o.write(png);
            Gen.write(names[k], b.toByteArray());
        }
    }

    /** Lays chars out as BitmapFont.findGlyph looks them up: from code & mask (0 if past the end), step on. */
    static int place(String chars, int mask, char[] slot) {
        // Open addressing over exactly n slots for n distinct characters, so every character finds
        // a free slot and the loop ends.
        int n = chars.length(), probes = 0;
        // A dry run hashes into a scratch array, so only the probe count comes back.
        if (slot == null) slot = new char[n];
        for (char c : chars.toCharArray()) {
            // The home slot is the low bits of the code. With n = 100, 'A' (65) and mask 0x3f land
            // in slot 1.
            int h = c & mask;
            // Home slots past the end fold to 0 rather than wrapping, so every overflowing
            // character starts probing at slot 0.
            if (h >= n) h = 0;
            // An empty slot is char 0, which no listed character equals since all are 33 or
            // higher. Each step forward, wrapping at n, counts one probe.
            while (slot[h] != 0) { if (++h >= n) h = 0; probes++; }
            slot[h] = c;
        }
        return probes;
    }

    /** 5 portraits 64x80 (drawn standing on the dialogue box), 1 skipped image, the script. */
    static void cutscenes() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // Five flat 64x80 portraits in the order 0..4 that SCRIPT's speaker plus offset selects.
        for (int c : new int[] {0x3070e0, 0x40a040, 0xe08030, 0xb02030, 0x9050c0}) Gen.block(o, Gen.flat(64, 80, c));
        // The one-pixel image fills the block between the portraits and the script.
        Gen.block(o, Gen.flat(1, 1, 0));
        // Four bytes per entry: cutscene, speaker, frame offset and dialogue line.
        byte[] s = new byte[SCRIPT.length * 4];
        for (int i = 0; i < SCRIPT.length; i++) {
            s[i * 4] = (byte) SCRIPT[i][0]; s[i * 4 + 1] = (byte) SCRIPT[i][1];
            s[i * 4 + 2] = (byte) SCRIPT[i][2]; s[i * 4 + 3] = (byte) i;
        }
        Gen.block(o, s);
        Gen.write("cutscenes.bin", b.toByteArray());
    }
}
