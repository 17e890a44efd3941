// Stand-in for the player's copy of the PC game, which cannot be had here: it writes a small
// Windows PE32+ exe whose resources hold one icon, with a Godot 4 pack embedded at its end that
// holds what the converter works on. Same bytes every run. Needs nothing but the JDK:
//     java stubs/StandInGame.java OUT
package stubs;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StandInGame {
    static final int ICON = 48;              // the icon's width and height
    static final int RSRC_RVA = 0x1000, RSRC_FILE = 0x200;

    public static void main(String[] args) throws Exception {
        Files.write(Path.of(args[0]), bytes());
    }

    public static byte[] bytes() throws Exception {
        byte[] rsrc = resources();
        byte[] pack = pack();
        ByteBuffer b = le(RSRC_FILE + rsrc.length + pack.length + 12);
        // DOS header: "MZ" and, at 0x3C, where the PE header starts
        b.put(0, (byte) 'M').put(1, (byte) 'Z').putInt(0x3C, 0x40);
        // PE signature and COFF header: x86-64, one section, a 240-byte optional header
        b.position(0x40);
        // The entry point and code size stay zero and .rsrc is the only section, so unlike a real
        // game's exe this file cannot run; it only carries the icon and the pack.
        b.putInt(0x00004550).putShort((short) 0x8664).putShort((short) 1).putInt(0).putInt(0).putInt(0)
                .putShort((short) 240).putShort((short) 0x22);
        // PE32+ optional header; the data directories start at 0x70, the resource table is the third
        int opt = b.position();
        b.putShort(opt, (short) 0x20B);
        b.putLong(opt + 24, 0x140000000L);                       // image base
        b.putInt(opt + 32, 0x1000).putInt(opt + 36, 0x200);      // section and file alignment
        b.putShort(opt + 48, (short) 6);                         // subsystem version 6.0
        b.putInt(opt + 56, RSRC_RVA + align(rsrc.length, 0x1000)).putInt(opt + 60, RSRC_FILE);
        b.putShort(opt + 68, (short) 2);                         // Windows GUI
        b.putInt(opt + 108, 16);                                 // 16 data directories
        b.putInt(opt + 0x70 + 16, RSRC_RVA).putInt(opt + 0x70 + 20, rsrc.length);
        // the one section, .rsrc
        b.position(opt + 240);
        b.put(".rsrc\0\0\0".getBytes(StandardCharsets.US_ASCII)).putInt(rsrc.length).putInt(RSRC_RVA)
                .putInt(rsrc.length).putInt(RSRC_FILE).putInt(0).putInt(0).putInt(0).putInt(0x40000040);
        b.position(RSRC_FILE);
        // the pack, then its size and the magic, as an exe with an embedded pack ends
        b.put(rsrc).put(pack).putLong(pack.length).put("GDPC".getBytes(StandardCharsets.US_ASCII));
        return b.array();
    }

    /** The resource tree: type RT_ICON (3) > name 1 > language 0x409 > one 32-bit DIB. */
    static byte[] resources() {
        // Only an RT_ICON entry is written, with no RT_GROUP_ICON resource listing it, whereas
        // Windows takes an exe's displayed icon from RT_GROUP_ICON.
        int dib = 40 + ICON * ICON * 4 + ICON * ICON / 8;
        ByteBuffer b = le(3 * 24 + 16 + dib);
        for (int level = 0; level < 3; level++) {
            int at = level * 24;
            b.putShort(at + 14, (short) 1);
            b.putInt(at + 16, level == 0 ? 3 : level == 1 ? 1 : 0x409);
            b.putInt(at + 20, level < 2 ? 0x80000000 | (at + 24) : 72);
        }
        b.putInt(72, RSRC_RVA + 88).putInt(76, dib);
        // BITMAPINFOHEADER: the height counts the colour image and its mask
        b.position(88);
        b.putInt(40).putInt(ICON).putInt(ICON * 2).putShort((short) 1).putShort((short) 32).putInt(0);
        b.putInt(ICON * ICON * 4).putInt(0).putInt(0).putInt(0).putInt(0);
        // one plain shape: a yellow square with a clear border, rows bottom-up in B, G, R, A
        for (int y = 0; y < ICON; y++)
            for (int x = 0; x < ICON; x++) {
                boolean in = x >= 6 && x < ICON - 6 && y >= 6 && y < ICON - 6;
                b.putInt(in ? 0xFFFFD54F : 0);
            }
        return b.array();
    }

    // ---- the Godot pack ----

    static byte[] pack() throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("res://project.binary", projectBinary());
        files.put("res://.godot/global_script_class_cache.cfg", utf8(
                "list=Array[Dictionary]([{\n\"base\": &\"Resource\",\n\"class\": &\"MP_ItemResource_User\",\n"
                + "\"icon\": \"\",\n\"language\": &\"GDScript\",\n"
                + "\"path\": \"res://multiplayer/scripts/user scripts/MP_ItemResource_User.gd\"\n}])\n"));
        files.put("res://multiplayer/scripts/user scripts/MP_ItemResource_User.gd", utf8(
                "extends Resource\nclass_name MP_ItemResource_User\n\n"
                + "@export var R_assigned_hand : Node3D\n@export var R_assigned_mesh : Node3D\n"
                + "@export var L_assigned_hand : Node3D\n@export var L_assigned_mesh : Node3D\n"));
        texture(files, "red.png", 17, 8);
        texture(files, "glass.png", 19, 16);

        int table = 4;
        for (String path : files.keySet()) table += 4 + align(utf8(path).length, 4) + 8 + 8 + 16 + 4;
        int base = align(96 + table, 32), size = base;
        for (byte[] data : files.values()) size += align(data.length, 32);
        ByteBuffer b = le(size);
        // header: magic, format 2, engine 4.3.0, flags (2: the file base is relative to the pack),
        // the file base, 64 reserved bytes and the file count
        b.put(utf8("GDPC")).putInt(2).putInt(4).putInt(3).putInt(0).putInt(2).putLong(base)
                .put(new byte[64]).putInt(files.size());
        int offset = 0;
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            byte[] path = utf8(f.getKey());
            b.putInt(align(path.length, 4)).put(path).put(new byte[align(path.length, 4) - path.length]);
            b.putLong(offset).putLong(f.getValue().length)
                    .put(MessageDigest.getInstance("MD5").digest(f.getValue())).putInt(0);
            b.put(base + offset, f.getValue());
            offset += align(f.getValue().length, 32);
        }
        return b.array();
    }

    /** project.binary: a few settings, among them the game's own two autoloads. */
    static byte[] projectBinary() throws Exception {
        String[][] settings = {
            {"application/config/name", "Stand-in game"},
            {"application/run/main_scene", "res://main.tscn"},
            {"autoload/GameState", "*res://game_state.gd"},
            {"autoload/Lobby", "*res://multiplayer/lobby.gd"},
            {"rendering/renderer/rendering_method", "forward_plus"},
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(utf8("ECFG"));
        out.write(le(4).putInt(settings.length).array());
        for (String[] s : settings) {
            byte[] key = utf8(s[0]), value = utf8(s[1]);
            int pad = align(value.length, 4) - value.length;
            out.write(le(4).putInt(key.length).array());
            out.write(key);
            // a String Variant: type 4, length, bytes, zero padding to 4
            out.write(le(4).putInt(8 + value.length + pad).array());
            out.write(le(8 + value.length + pad).putInt(4).putInt(value.length).put(value).array());
        }
        return out.toByteArray();
    }

    /** An 8x8 .ctex with three mip levels (7 blocks) in the given S3TC format, and its .import. */
    static void texture(Map<String, byte[]> files, String name, int format, int blockSize) {
        String ctex = "res://.godot/imported/" + name + "-s3tc.ctex";
        ByteBuffer b = le(52 + 7 * blockSize);
        b.put(utf8("GST2")).putInt(1).putInt(8).putInt(8).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0);
        b.putInt(0).putShort((short) 8).putShort((short) 8).putInt(3).putInt(format);
        for (int i = 0; i < 7; i++) {
            // DXT5's alpha half: opaque on the left, half clear on the right
            if (blockSize == 16) b.put(new byte[]{(byte) 255, (byte) 128, 0x40, 0x02, 0x24, 0x40, 0x02, 0x24});
            // colour: red (0xF800) on the left half, dark red (0x7800) on the right
            b.putShort((short) 0xF800).putShort((short) 0x7800).putInt(0x50505050);
        }
        files.put("res://" + name + ".import", utf8("[remap]\n\nimporter=\"texture\"\ntype=\"CompressedTexture2D\"\n"
                + "path.s3tc=\"" + ctex + "\"\n\n[deps]\n\nsource_file=\"res://" + name + "\"\n"));
        files.put(ctex, b.array());
    }

    static ByteBuffer le(int size) { return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN); }
    static int align(int n, int to) { return (n + to - 1) / to * to; }
    static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }
}
