import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Writes every resource file the game opens into args[1], from the plain tables in args[0]:
 * texts.txt (the texts of r_0.bin), layouts.txt (the screen layouts, i0.bin) and world.txt (d.bin,
 * q.bin, the map sheet 0.bin, t.bin and the frame, sprite and icon tables of r_0.bin). The images
 * are blank placeholders of the sizes the code cuts from them, and 0.mid..6.mid one-note tunes.
 * Maven runs it at generate-resources: java src/gen/ResourceGen.java src/gen target/classes
 * All numbers are written big-endian, as the game's DataInputStream reads them.
 */
public class ResourceGen {
    static final int TEXTS = 415, ICONS = 138, FRAMES = 303, SPRITES = 274, NODES = 342, GROUPS = 36;
    /** The label strips: text id ranges drawn from the image named after the first id. */
    static final int[][] STRIPS = {{332, 339}, {340, 350}, {351, 362}, {363, 374}, {375, 378}, {380, 393}, {396, 410}};

    static File out;
    static final Map<String, List<int[]>> world = new HashMap<>();

    public static void main(String[] args) throws Exception {
        File in = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        for (String line : lines(new File(in, "world.txt"))) {
            String[] w = line.split("\\s+");
            int[] v = new int[w.length - 1];
            for (int i = 1; i < w.length; i++) {
                v[i - 1] = Integer.parseInt(w[i]);
            }
            world.computeIfAbsent(w[0], k -> new ArrayList<>()).add(v);
        }
        int[] offsets = writeTexts(new File(in, "texts.txt"));
        writeTiles();
        writeLayouts(lines(new File(in, "layouts.txt")));
        writeLevelData();
        writeStateData();
        writeMaps();
        writeImages(offsets);
        for (int i = 0; i < 7; i++) {
            writeMidi(i);
        }
    }

    /** The lines of a table without comments and blank lines. */
    static List<String> lines(File file) throws IOException {
        List<String> result = new ArrayList<>();
        for (String s : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            int hash = s.indexOf('#');
            s = (hash < 0 ? s : s.substring(0, hash)).trim();
            if (!s.isEmpty()) {
                result.add(s);
            }
        }
        return result;
    }

    static List<int[]> rows(String kind) {
        return world.getOrDefault(kind, new ArrayList<>());
    }

    static DataOutputStream open(String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(new File(out, name)));
    }

    /** r_0.bin; returns the text offsets, which also size the label strips. */
    static int[] writeTexts(File file) throws IOException {
        String[] texts = new String[TEXTS];
        java.util.Arrays.fill(texts, "");
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            int tab = line.indexOf('\t');
            if (!line.startsWith("#") && tab > 0) {
                texts[Integer.parseInt(line.substring(0, tab))] = line.substring(tab + 1).replace("\\n", "\n");
            }
        }
        int[] offsets = new int[TEXTS + 1];
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < TEXTS; i++) {
            all.append(texts[i]);
            offsets[i + 1] = all.length();
        }
        try (DataOutputStream o = open("r_0.bin")) {
            o.writeShort(TEXTS + 1);
            for (int offset : offsets) {
                o.writeShort(offset);
            }
            o.writeUTF(all.toString());
            // icons of image 3: x offsets, y offsets, widths
            byte[][] icons = new byte[3][ICONS];
            for (int[] r : rows("icon")) {
                for (int k = 0; k < 3; k++) {
                    icons[k][r[0]] = (byte) r[k + 1];
                }
            }
            o.writeByte(ICONS);
            for (byte[] column : icons) {
                o.write(column);
            }
            o.writeByte(18); // line height (the game ignores it and uses 18)
            o.writeByte(0); // width of a missing icon
            o.writeByte(1); // character spacing: each character advances its own width (+1 - 1)
            // frames: image, x, y, width, height, flip; unlisted ones are empty (draw nothing)
            int[][] frames = new int[FRAMES][];
            for (int[] r : rows("frame")) {
                for (int f = r[0]; f <= r[1]; f++) {
                    frames[f] = new int[] {r[2], r[3], r[4], r[5], r[6]};
                }
            }
            o.writeShort(FRAMES);
            for (int[] f : frames) {
                f = f == null ? new int[] {7, 0, 0, 0, 0} : f;
                o.writeByte(f[0]);
                for (int k = 1; k < 5; k++) {
                    o.writeShort(f[k]);
                }
                o.writeShort(0);
            }
            // sprites: each is one part (frame, dx, dy) followed by the end mark (-1)
            List<String> parts = new ArrayList<>();
            short[] links = new short[SPRITES];
            for (int s = 0; s < SPRITES; s++) {
                String part = "1 -8 -16";
                for (int[] r : rows("sprite")) {
                    if (s >= r[0] && s <= r[1]) {
                        part = r[2] + " " + r[3] + " " + r[4];
                    }
                }
                if (!parts.contains(part)) {
                    parts.add(part);
                }
                links[s] = (short) (parts.indexOf(part) * 2);
            }
            o.writeShort(SPRITES);
            for (short link : links) {
                o.writeShort(link);
            }
            o.writeShort(parts.size() * 2);
            for (String part : parts) {
                for (String n : part.split(" ")) {
                    o.writeShort(Integer.parseInt(n));
                }
                o.writeShort(-1);
                o.writeShort(0);
                o.writeShort(0);
            }
        }
        return offsets;
    }

    /** t.bin: set 0 (screens: tile n is type n), sets 1 and 2 (maps: the class of each tile). */
    static void writeTiles() throws IOException {
        try (DataOutputStream o = open("t.bin")) {
            for (int set = 0; set < 3; set++) {
                int n = set == 0 ? 17 : rows("tile").size();
                o.writeByte(n);
                for (int i = 0; i < n; i++) {
                    o.writeShort(16 * i); // x of the tile in image 4, 5 or 6
                }
                for (int i = 0; i < n; i++) {
                    o.writeShort(0);
                }
                for (int i = 0; i < n; i++) {
                    o.writeByte(set == 0 ? i : rows("tile").get(i)[1]);
                }
            }
        }
    }

    /** i0.bin: the layer count, then per layer columns, rows and the tiles column by column. */
    static void writeLayouts(List<String> specs) throws IOException {
        byte[][][] layers = new byte[22][][];
        for (String spec : specs) {
            String[] w = spec.split("\\s+");
            byte[][] grid = new byte[Integer.parseInt(w[1])][Integer.parseInt(w[2])];
            int at = 3;
            String item = null;
            int[] v = null;
            while (at < w.length) {
                if (w[at].startsWith("*")) {
                    int times = Integer.parseInt(w[at].substring(1)), dx = Integer.parseInt(w[at + 1]), dy = Integer.parseInt(w[at + 2]);
                    for (int t = 1; t < times; t++) {
                        place(grid, item, v, t * dx, t * dy);
                    }
                    at += 3;
                } else {
                    item = w[at];
                    v = new int[item.equals("O") ? 2 : 4];
                    for (int k = 0; k < v.length; k++) {
                        v[k] = Integer.parseInt(w[at + 1 + k]);
                    }
                    place(grid, item, v, 0, 0);
                    at += 1 + v.length;
                }
            }
            for (String id : w[0].split(",")) {
                layers[Integer.parseInt(id)] = grid;
            }
        }
        try (DataOutputStream o = open("i0.bin")) {
            o.writeByte(layers.length);
            for (byte[][] grid : layers) {
                o.writeShort(grid.length);
                o.writeShort(grid[0].length);
                for (byte[] column : grid) {
                    o.write(column);
                }
            }
        }
    }

    static void place(byte[][] grid, String item, int[] v, int dx, int dy) {
        if (item.equals("O")) {
            grid[v[0] + dx][v[1] + dy] = 10;
        } else if (item.equals("B")) {
            grid[v[0] + dx][v[1] + dy] = 12;
            grid[v[2] + dx][v[3] + dy] = 13;
        } else {
            grid[v[0] + dx][v[1] + dy] = (byte) "-E--L--K".indexOf(item);
            grid[v[0] + dx][v[3] + dy] = 2;
            grid[v[2] + dx][v[3] + dy] = 3;
        }
    }

    /** d.bin: unit types (6 bytes each), kinds (4 bytes each), the (kind, count) pairs, the groups. */
    static void writeLevelData() throws IOException {
        List<int[]> units = rows("unit"), kinds = rows("kind"), groups = rows("group");
        byte[] levelData = new byte[units.size() * 6];
        for (int[] u : units) {
            // anim, name, hp per unit, shoots|attack<<1|defense<<4, flies|moves<<1, defense<<4
            byte[] b = {(byte) u[1], (byte) (11 + u[0]), (byte) u[2], (byte) (u[3] | u[4] << 1 | u[5] << 4),
                    (byte) (u[7] | u[6] << 1), (byte) (u[5] << 4)};
            System.arraycopy(b, 0, levelData, u[0] * 6, 6);
        }
        int kindCount = 0;
        for (int[] k : kinds) {
            kindCount = Math.max(kindCount, k[0] + 1);
        }
        byte[] regionData = new byte[kindCount * 4];
        for (int k = 0; k < kindCount; k++) {
            // anim, name, description, price
            byte[] b = {1, (byte) (22 + k), (byte) (54 + k), 0};
            for (int[] r : kinds) {
                if (r[0] == k) {
                    b[0] = (byte) r[1];
                    b[3] = (byte) r[2];
                }
            }
            System.arraycopy(b, 0, regionData, k * 4, 4);
        }
        List<Integer> pairs = new ArrayList<>();
        short[] index = new short[GROUPS * 2];
        for (int g = 0; g < GROUPS; g++) {
            index[g * 2] = (short) pairs.size();
            for (int[] r : groups) {
                if (r[0] == g) {
                    for (int k = 1; k < r.length; k++) {
                        pairs.add(r[k]);
                    }
                    index[g * 2 + 1] = (short) ((r.length - 1) / 2);
                }
            }
        }
        try (DataOutputStream o = open("d.bin")) {
            o.writeShort(levelData.length);
            o.write(levelData);
            o.writeShort(regionData.length);
            o.write(regionData);
            o.writeShort(pairs.size());
            for (int p : pairs) {
                o.writeByte(p);
            }
            o.writeShort(index.length);
            for (short s : index) {
                o.writeShort(s);
            }
        }
    }

    /** q.bin: script offsets, the scripts, then 4 words per object. */
    static void writeStateData() throws IOException {
        List<int[]> scripts = rows("script");
        short[] starts = new short[scripts.size()];
        List<Integer> code = new ArrayList<>();
        for (int[] s : scripts) {
            starts[s[0]] = (short) code.size();
            for (int k = 1; k < s.length; k++) {
                code.add(s[k]);
            }
        }
        short[] nodes = new short[NODES * 4];
        for (int n = 0; n < NODES; n++) {
            // parked: map 31, no script (-1 << 5), no sprite
            nodes[n * 4 + 1] = 31 << 10;
            nodes[n * 4 + 2] = -1 << 5;
            nodes[n * 4 + 3] = -1;
        }
        for (int[] r : rows("node")) {
            int n = r[0];
            // kind<<1 | tier<<5 | strength<<8; x | y<<5 | map<<10; moves | script<<5; sprite
            nodes[n * 4] = (short) (r.length > 7 ? r[7] << 1 | r[8] << 5 | r[9] << 8 : 0);
            nodes[n * 4 + 1] = (short) (r[2] | r[3] << 5 | r[1] << 10);
            nodes[n * 4 + 2] = (short) (r[4] | r[5] << 5);
            nodes[n * 4 + 3] = (short) r[6];
        }
        try (DataOutputStream o = open("q.bin")) {
            o.writeShort(starts.length);
            for (short s : starts) {
                o.writeShort(s);
            }
            o.writeShort(code.size());
            for (int c : code) {
                o.writeShort(c);
            }
            o.writeShort(nodes.length);
            for (short s : nodes) {
                o.writeShort(s);
            }
        }
    }

    /** Map m is entry m % 11 of sheet (m / 11).bin: state byte, columns, rows, tiles, no objects. */
    static void writeMaps() throws IOException {
        Map<Integer, List<byte[][]>> sheets = new HashMap<>();
        for (int[] r : rows("map")) {
            byte[][] grid = new byte[r[1]][r[2]];
            for (int x = 0; x < r[1]; x++) {
                for (int y = 0; y < r[2]; y++) {
                    grid[x][y] = (byte) (x == 0 || y == 0 || x == r[1] - 1 || y == r[2] - 1 ? 1 : 0);
                }
            }
            for (int k = 3; k + 2 < r.length; k += 3) {
                grid[r[k]][r[k + 1]] = (byte) r[k + 2];
            }
            List<byte[][]> sheet = sheets.computeIfAbsent(r[0] / 11, s -> new ArrayList<>());
            while (sheet.size() <= r[0] % 11) {
                sheet.add(null);
            }
            sheet.set(r[0] % 11, grid);
        }
        for (Map.Entry<Integer, List<byte[][]>> sheet : sheets.entrySet()) {
            try (DataOutputStream o = open(sheet.getKey() + ".bin")) {
                o.writeByte(sheet.getValue().size());
                for (byte[][] grid : sheet.getValue()) {
                    o.writeInt(4 + grid.length * grid[0].length + 2); // size without the state byte
                }
                for (byte[][] grid : sheet.getValue()) {
                    o.writeByte(0); // state: the overview shows this map beside map m+1 or m-1
                    o.writeShort(grid.length);
                    o.writeShort(grid[0].length);
                    for (byte[] column : grid) {
                        o.write(column);
                    }
                    o.writeShort(0); // objects: all are in q.bin
                }
            }
        }
    }

    /** Plain placeholder images; tiled ones get 16 px tiles with a darker top and left edge. */
    static void writeImages(int[] offsets) throws IOException {
        png("logo", 120, 60, 0x3050A0);
        png("0", 160, 120, 0x203060);
        png("1", 160, 120, 0x305080);
        png("2", 160, 64, 0x4070B0);
        png("3", 16, 18, 0x806040);
        png("num", 60, 8, 0xFFFFFF);
        int[] screen = new int[17];
        java.util.Arrays.fill(screen, 0x707888);
        tiles("4", screen);
        tiles("5", 0x4A7A3A, 0x505050, 0xB09040); // grass, wall, ruin
        tiles("7", 0xE0C040, 0xC04040, 0xFFFFFF, 0x4060E0, 0xE08020); // hero, object, cursor, marker, end
        for (int[] s : STRIPS) {
            png("" + s[0], (offsets[s[1] + 1] - offsets[s[0]]) * 12, 12, 0xC0C0C0);
        }
    }

    static void png(String name, int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(image, "png", new File(out, name + ".png"));
    }

    static void tiles(String name, int... rgb) throws IOException {
        BufferedImage image = new BufferedImage(16 * rgb.length, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16 * rgb.length; x++) {
            for (int y = 0; y < 16; y++) {
                int c = rgb[x / 16];
                image.setRGB(x, y, x % 16 == 0 || y == 0 ? c >> 1 & 0x7F7F7F : c);
            }
        }
        ImageIO.write(image, "png", new File(out, name + ".png"));
    }

    /** A format 0 Standard MIDI File with one track: note on, note off a beat later, end. */
    static void writeMidi(int i) throws IOException {
        try (DataOutputStream o = open(i + ".mid")) {
            o.writeBytes("MThd");
            o.writeInt(6);
            o.writeShort(0); // format 0
            o.writeShort(1); // one track
            o.writeShort(96); // ticks per beat
            o.writeBytes("MTrk");
            byte[] track = {0, (byte) 0x90, (byte) (60 + i), 100, 96, (byte) 0x80, (byte) (60 + i), 64, 0, (byte) 0xFF, 0x2F, 0};
            o.writeInt(track.length);
            o.write(track);
        }
    }
}
