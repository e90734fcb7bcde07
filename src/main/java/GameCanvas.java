import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The class is final, so it cannot be subclassed. Implementing Runnable lets an instance be handed
 * to a Thread. Besides the shared instance, it holds integer constants laid out mostly as
 * consecutive runs.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * This single shared object is built during class initialization, on first use of GameCanvas,
     * so the Canvas constructor runs at that moment. The constant fields below are constant
     * variables, so they are already set while it is built. The navigator field has no
     * initializer, so it is still null during this construction.
     */
    public static final GameCanvas instance = new GameCanvas();
    /**
     * This field is static and not final, so one value is shared by every GameCanvas object. It
     * stays null until some code assigns it, and its package access lets any class in the same
     * package do so.
     */
    static SaveData navigator;
    /**
     * Every public static final primitive in this class with a literal value is a compile-time
     * constant, and Java copies such values into each class that reads them. After changing any
     * number here, recompile every reader, or it keeps the old value. These two are literals and
     * are not read from getWidth() or getHeight().
     */
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;
    /**
     * This holds the same number as SCREEN_HEIGHT but is its own literal, so editing one leaves
     * the other unchanged.
     */
    public static final int PUBLIC_INT_1 = 320;
    /**
     * This equals SCREEN_WIDTH / 2 (240 / 2 = 120) in value only. It is a separate literal, so
     * changing SCREEN_WIDTH leaves it at 120.
     */
    public static final int PUBLIC_INT_2 = 120;
    /**
     * This equals SCREEN_HEIGHT / 2 (320 / 2 = 160) in value only, and is likewise a separate
     * literal.
     */
    public static final int PUBLIC_INT_3 = 160;
    /**
     * This is a consecutive run from -2 to 25, so SHORT_n = n - 3. For example, SHORT_12 = 9. The
     * type is short, so any new value must stay within -32768 to 32767, or the literal needs a
     * cast.
     */
    public static final short SHORT_1 = -2;
    public static final short SHORT_2 = -1;
    public static final short SHORT_3 = 0;
    public static final short SHORT_4 = 1;
    public static final short SHORT_5 = 2;
    public static final short SHORT_6 = 3;
    public static final short SHORT_7 = 4;
    public static final short SHORT_8 = 5;
    public static final short SHORT_9 = 6;
    public static final short SHORT_10 = 7;
    public static final short SHORT_11 = 8;
    public static final short SHORT_12 = 9;
    public static final short SHORT_13 = 10;
    public static final short SHORT_14 = 11;
    public static final short SHORT_15 = 12;
    public static final short SHORT_16 = 13;
    public static final short SHORT_17 = 14;
    public static final short SHORT_18 = 15;
    public static final short SHORT_19 = 16;
    public static final short SHORT_20 = 17;
    public static final short SHORT_21 = 18;
    public static final short SHORT_22 = 19;
    public static final short SHORT_23 = 20;
    public static final short SHORT_24 = 21;
    public static final short SHORT_25 = 22;
    public static final short SHORT_26 = 23;
    public static final short SHORT_27 = 24;
    public static final short SHORT_28 = 25;
    /**
     * PRIVATE_INT_1 to PRIVATE_INT_8 take 114 to 121. The same numbers recur later as
     * PRIVATE_INT_134 to PRIVATE_INT_139, PRIVATE_VALUE_120 and CODE_DO. A test against one of
     * these names matches the other name too. Two names with the same value cannot both label
     * cases in one switch, because duplicate case labels do not compile.
     */
    private static final int PRIVATE_INT_1 = 114;
    private static final int PRIVATE_INT_2 = 115;
    private static final int PRIVATE_INT_3 = 116;
    private static final int PRIVATE_INT_4 = 117;
    private static final int PRIVATE_INT_5 = 118;
    private static final int PRIVATE_INT_6 = 119;
    private static final int PRIVATE_INT_7 = 120;
    private static final int PRIVATE_INT_8 = 121;
    /**
     * PRIVATE_INT_9 to PRIVATE_INT_20 take 225 to 236, the same values as PRIVATE_INT_238 to
     * PRIVATE_INT_249 further down. The switch rule noted above applies to these as well.
     */
    private static final int PRIVATE_INT_9 = 225;
    private static final int PRIVATE_INT_10 = 226;
    private static final int PRIVATE_INT_11 = 227;
    private static final int PRIVATE_INT_12 = 228;
    private static final int PRIVATE_INT_13 = 229;
    private static final int PRIVATE_INT_14 = 230;
    private static final int PRIVATE_INT_15 = 231;
    private static final int PRIVATE_INT_16 = 232;
    private static final int PRIVATE_INT_17 = 233;
    private static final int PRIVATE_INT_18 = 234;
    private static final int PRIVATE_INT_19 = 235;
    private static final int PRIVATE_INT_20 = 236;
    /**
     * The value 302 lies outside both short runs above and outside the 0 to 273 run below, so it
     * equals no other private constant here.
     */
    private static final int PRIVATE_INT_21 = 302;
    /**
     * An unbroken run from 0 to 273 starts here and ends at PRIVATE_INT_285. The specially named
     * entries sit inside it at the value of their slot: LEVEL_LIMIT, CODE_NEW, PRIVATE_VALUE_120,
     * CODE_DO, FLAG_HIDDEN_A, CODE_A, PRIVATE_VALUE_157, CODE_C, CODE_NULL and keyBack. The suffix
     * is not the value, and the gap between them shrinks after each named entry. For example,
     * PRIVATE_INT_22 = 0, PRIVATE_INT_28 = 7 and PRIVATE_INT_134 = 114. Adding or removing an
     * entry mid-run without renumbering leaves a gap or a duplicate.
     */
    private static final int PRIVATE_INT_22 = 0;
    private static final int PRIVATE_INT_23 = 1;
    private static final int PRIVATE_INT_24 = 2;
    private static final int PRIVATE_INT_25 = 3;
    private static final int PRIVATE_INT_26 = 4;
    private static final int PRIVATE_INT_27 = 5;
    /**
     * LEVEL_LIMIT is 6 only because it is the seventh entry of the run. Its name plays no part in
     * the value.
     */
    private static final int LEVEL_LIMIT = 6;
    private static final int PRIVATE_INT_28 = 7;
    private static final int PRIVATE_INT_29 = 8;
    private static final int PRIVATE_INT_30 = 9;
    private static final int PRIVATE_INT_31 = 10;
    private static final int PRIVATE_INT_32 = 11;
    private static final int PRIVATE_INT_33 = 12;
    private static final int PRIVATE_INT_34 = 13;
    private static final int PRIVATE_INT_35 = 14;
    private static final int PRIVATE_INT_36 = 15;
    private static final int PRIVATE_INT_37 = 16;
    private static final int PRIVATE_INT_38 = 17;
    private static final int PRIVATE_INT_39 = 18;
    private static final int PRIVATE_INT_40 = 19;
    private static final int PRIVATE_INT_41 = 20;
    private static final int PRIVATE_INT_42 = 21;
    private static final int PRIVATE_INT_43 = 22;
    private static final int PRIVATE_INT_44 = 23;
    private static final int PRIVATE_INT_45 = 24;
    private static final int PRIVATE_INT_46 = 25;
    private static final int PRIVATE_INT_47 = 26;
    private static final int PRIVATE_INT_48 = 27;
    private static final int PRIVATE_INT_49 = 28;
    private static final int PRIVATE_INT_50 = 29;
    private static final int PRIVATE_INT_51 = 30;
    private static final int PRIVATE_INT_52 = 31;
    private static final int PRIVATE_INT_53 = 32;
    /**
     * CODE_NEW takes 33 as the next slot after PRIVATE_INT_53 = 32.
     */
    private static final int CODE_NEW = 33;
    private static final int PRIVATE_INT_54 = 34;
    private static final int PRIVATE_INT_55 = 35;
    private static final int PRIVATE_INT_56 = 36;
    private static final int PRIVATE_INT_57 = 37;
    private static final int PRIVATE_INT_58 = 38;
    private static final int PRIVATE_INT_59 = 39;
    private static final int PRIVATE_INT_60 = 40;
    private static final int PRIVATE_INT_61 = 41;
    private static final int PRIVATE_INT_62 = 42;
    private static final int PRIVATE_INT_63 = 43;
    private static final int PRIVATE_INT_64 = 44;
    private static final int PRIVATE_INT_65 = 45;
    private static final int PRIVATE_INT_66 = 46;
    private static final int PRIVATE_INT_67 = 47;
    private static final int PRIVATE_INT_68 = 48;
    private static final int PRIVATE_INT_69 = 49;
    private static final int PRIVATE_INT_70 = 50;
    private static final int PRIVATE_INT_71 = 51;
    private static final int PRIVATE_INT_72 = 52;
    private static final int PRIVATE_INT_73 = 53;
    private static final int PRIVATE_INT_74 = 54;
    private static final int PRIVATE_INT_75 = 55;
    private static final int PRIVATE_INT_76 = 56;
    private static final int PRIVATE_INT_77 = 57;
    private static final int PRIVATE_INT_78 = 58;
    private static final int PRIVATE_INT_79 = 59;
    private static final int PRIVATE_INT_80 = 60;
    private static final int PRIVATE_INT_81 = 61;
    private static final int PRIVATE_INT_82 = 62;
    private static final int PRIVATE_INT_83 = 63;
    private static final int PRIVATE_INT_84 = 64;
    private static final int PRIVATE_INT_85 = 65;
    private static final int PRIVATE_INT_86 = 66;
    private static final int PRIVATE_INT_87 = 67;
    private static final int PRIVATE_INT_88 = 68;
    private static final int PRIVATE_INT_89 = 69;
    private static final int PRIVATE_INT_90 = 70;
    private static final int PRIVATE_INT_91 = 71;
    private static final int PRIVATE_INT_92 = 72;
    private static final int PRIVATE_INT_93 = 73;
    private static final int PRIVATE_INT_94 = 74;
    private static final int PRIVATE_INT_95 = 75;
    private static final int PRIVATE_INT_96 = 76;
    private static final int PRIVATE_INT_97 = 77;
    private static final int PRIVATE_INT_98 = 78;
    private static final int PRIVATE_INT_99 = 79;
    private static final int PRIVATE_INT_100 = 80;
    private static final int PRIVATE_INT_101 = 81;
    private static final int PRIVATE_INT_102 = 82;
    private static final int PRIVATE_INT_103 = 83;
    private static final int PRIVATE_INT_104 = 84;
    private static final int PRIVATE_INT_105 = 85;
    private static final int PRIVATE_INT_106 = 86;
    private static final int PRIVATE_INT_107 = 87;
    private static final int PRIVATE_INT_108 = 88;
    private static final int PRIVATE_INT_109 = 89;
    private static final int PRIVATE_INT_110 = 90;
    private static final int PRIVATE_INT_111 = 91;
    private static final int PRIVATE_INT_112 = 92;
    private static final int PRIVATE_INT_113 = 93;
    private static final int PRIVATE_INT_114 = 94;
    private static final int PRIVATE_INT_115 = 95;
    private static final int PRIVATE_INT_116 = 96;
    private static final int PRIVATE_INT_117 = 97;
    private static final int PRIVATE_INT_118 = 98;
    private static final int PRIVATE_INT_119 = 99;
    private static final int PRIVATE_INT_120 = 100;
    private static final int PRIVATE_INT_121 = 101;
    private static final int PRIVATE_INT_122 = 102;
    private static final int PRIVATE_INT_123 = 103;
    private static final int PRIVATE_INT_124 = 104;
    private static final int PRIVATE_INT_125 = 105;
    private static final int PRIVATE_INT_126 = 106;
    private static final int PRIVATE_INT_127 = 107;
    private static final int PRIVATE_INT_128 = 108;
    private static final int PRIVATE_INT_129 = 109;
    private static final int PRIVATE_INT_130 = 110;
    private static final int PRIVATE_INT_131 = 111;
    private static final int PRIVATE_INT_132 = 112;
    private static final int PRIVATE_INT_133 = 113;
    /**
     * PRIVATE_INT_134 to PRIVATE_INT_139 repeat 114 to 119, the values of PRIVATE_INT_1 to
     * PRIVATE_INT_6.
     */
    private static final int PRIVATE_INT_134 = 114;
    private static final int PRIVATE_INT_135 = 115;
    private static final int PRIVATE_INT_136 = 116;
    private static final int PRIVATE_INT_137 = 117;
    private static final int PRIVATE_INT_138 = 118;
    private static final int PRIVATE_INT_139 = 119;
    /**
     * PRIVATE_VALUE_120 and CODE_DO (121) hold the same values as PRIVATE_INT_7 and PRIVATE_INT_8
     * above.
     */
    private static final int PRIVATE_VALUE_120 = 120;
    private static final int CODE_DO = 121;
    /**
     * FLAG_HIDDEN_A is the plain int 122 taken from the run. In binary that is 1111010, several
     * bits rather than one.
     */
    private static final int FLAG_HIDDEN_A = 122;
    private static final int CODE_A = 123;
    private static final int PRIVATE_INT_140 = 124;
    private static final int PRIVATE_INT_141 = 125;
    private static final int PRIVATE_INT_142 = 126;
    private static final int PRIVATE_INT_143 = 127;
    private static final int PRIVATE_INT_144 = 128;
    private static final int PRIVATE_INT_145 = 129;
    private static final int PRIVATE_INT_146 = 130;
    private static final int PRIVATE_INT_147 = 131;
    private static final int PRIVATE_INT_148 = 132;
    private static final int PRIVATE_INT_149 = 133;
    private static final int PRIVATE_INT_150 = 134;
    private static final int PRIVATE_INT_151 = 135;
    private static final int PRIVATE_INT_152 = 136;
    private static final int PRIVATE_INT_153 = 137;
    private static final int PRIVATE_INT_154 = 138;
    private static final int PRIVATE_INT_155 = 139;
    private static final int PRIVATE_INT_156 = 140;
    private static final int PRIVATE_INT_157 = 141;
    private static final int PRIVATE_INT_158 = 142;
    private static final int PRIVATE_INT_159 = 143;
    private static final int PRIVATE_INT_160 = 144;
    private static final int PRIVATE_INT_161 = 145;
    private static final int PRIVATE_INT_162 = 146;
    private static final int PRIVATE_INT_163 = 147;
    private static final int PRIVATE_INT_164 = 148;
    private static final int PRIVATE_INT_165 = 149;
    private static final int PRIVATE_INT_166 = 150;
    private static final int PRIVATE_INT_167 = 151;
    private static final int PRIVATE_INT_168 = 152;
    private static final int PRIVATE_INT_169 = 153;
    private static final int PRIVATE_INT_170 = 154;
    private static final int PRIVATE_INT_171 = 155;
    private static final int PRIVATE_INT_172 = 156;
    private static final int PRIVATE_VALUE_157 = 157;
    /**
     * CODE_C (158) and CODE_NULL (160) sit on either side of PRIVATE_INT_173 (159).
     */
    private static final int CODE_C = 158;
    private static final int PRIVATE_INT_173 = 159;
    private static final int CODE_NULL = 160;
    private static final int PRIVATE_INT_174 = 161;
    private static final int PRIVATE_INT_175 = 162;
    private static final int PRIVATE_INT_176 = 163;
    private static final int PRIVATE_INT_177 = 164;
    private static final int PRIVATE_INT_178 = 165;
    private static final int PRIVATE_INT_179 = 166;
    private static final int PRIVATE_INT_180 = 167;
    private static final int PRIVATE_INT_181 = 168;
    private static final int PRIVATE_INT_182 = 169;
    private static final int PRIVATE_INT_183 = 170;
    private static final int PRIVATE_INT_184 = 171;
    private static final int PRIVATE_INT_185 = 172;
    private static final int PRIVATE_INT_186 = 173;
    private static final int PRIVATE_INT_187 = 174;
    private static final int PRIVATE_INT_188 = 175;
    private static final int PRIVATE_INT_189 = 176;
    private static final int PRIVATE_INT_190 = 177;
    private static final int PRIVATE_INT_191 = 178;
    private static final int PRIVATE_INT_192 = 179;
    private static final int PRIVATE_INT_193 = 180;
    private static final int PRIVATE_INT_194 = 181;
    private static final int PRIVATE_INT_195 = 182;
    private static final int PRIVATE_INT_196 = 183;
    private static final int PRIVATE_INT_197 = 184;
    private static final int PRIVATE_INT_198 = 185;
    private static final int PRIVATE_INT_199 = 186;
    private static final int PRIVATE_INT_200 = 187;
    private static final int PRIVATE_INT_201 = 188;
    private static final int PRIVATE_INT_202 = 189;
    private static final int PRIVATE_INT_203 = 190;
    private static final int PRIVATE_INT_204 = 191;
    private static final int PRIVATE_INT_205 = 192;
    private static final int PRIVATE_INT_206 = 193;
    private static final int PRIVATE_INT_207 = 194;
    private static final int PRIVATE_INT_208 = 195;
    private static final int PRIVATE_INT_209 = 196;
    private static final int PRIVATE_INT_210 = 197;
    private static final int PRIVATE_INT_211 = 198;
    private static final int PRIVATE_INT_212 = 199;
    private static final int PRIVATE_INT_213 = 200;
    private static final int PRIVATE_INT_214 = 201;
    private static final int PRIVATE_INT_215 = 202;
    private static final int PRIVATE_INT_216 = 203;
    private static final int PRIVATE_INT_217 = 204;
    private static final int PRIVATE_INT_218 = 205;
    private static final int PRIVATE_INT_219 = 206;
    private static final int PRIVATE_INT_220 = 207;
    private static final int PRIVATE_INT_221 = 208;
    private static final int PRIVATE_INT_222 = 209;
    private static final int PRIVATE_INT_223 = 210;
    private static final int PRIVATE_INT_224 = 211;
    private static final int PRIVATE_INT_225 = 212;
    private static final int PRIVATE_INT_226 = 213;
    private static final int PRIVATE_INT_227 = 214;
    private static final int PRIVATE_INT_228 = 215;
    private static final int PRIVATE_INT_229 = 216;
    private static final int PRIVATE_INT_230 = 217;
    private static final int PRIVATE_INT_231 = 218;
    private static final int PRIVATE_INT_232 = 219;
    private static final int PRIVATE_INT_233 = 220;
    private static final int PRIVATE_INT_234 = 221;
    private static final int PRIVATE_INT_235 = 222;
    private static final int PRIVATE_INT_236 = 223;
    private static final int PRIVATE_INT_237 = 224;
    /**
     * PRIVATE_INT_238 to PRIVATE_INT_249 repeat 225 to 236, the values of PRIVATE_INT_9 to
     * PRIVATE_INT_20.
     */
    private static final int PRIVATE_INT_238 = 225;
    private static final int PRIVATE_INT_239 = 226;
    private static final int PRIVATE_INT_240 = 227;
    private static final int PRIVATE_INT_241 = 228;
    private static final int PRIVATE_INT_242 = 229;
    private static final int PRIVATE_INT_243 = 230;
    private static final int PRIVATE_INT_244 = 231;
    private static final int PRIVATE_INT_245 = 232;
    private static final int PRIVATE_INT_246 = 233;
    private static final int PRIVATE_INT_247 = 234;
    private static final int PRIVATE_INT_248 = 235;
    private static final int PRIVATE_INT_249 = 236;
    private static final int PRIVATE_INT_250 = 237;
    private static final int PRIVATE_INT_251 = 238;
    private static final int PRIVATE_INT_252 = 239;
    private static final int PRIVATE_INT_253 = 240;
    private static final int PRIVATE_INT_254 = 241;
    private static final int PRIVATE_INT_255 = 242;
    private static final int PRIVATE_INT_256 = 243;
    private static final int PRIVATE_INT_257 = 244;
    private static final int PRIVATE_INT_258 = 245;
    private static final int PRIVATE_INT_259 = 246;
    private static final int PRIVATE_INT_260 = 247;
    private static final int PRIVATE_INT_261 = 248;
    private static final int PRIVATE_INT_262 = 249;
    private static final int PRIVATE_INT_263 = 250;
    private static final int PRIVATE_INT_264 = 251;
    private static final int PRIVATE_INT_265 = 252;
    private static final int PRIVATE_INT_266 = 253;
    private static final int PRIVATE_INT_267 = 254;
    private static final int PRIVATE_INT_268 = 255;
    private static final int PRIVATE_INT_269 = 256;
    private static final int PRIVATE_INT_270 = 257;
    private static final int PRIVATE_INT_271 = 258;
    private static final int PRIVATE_INT_272 = 259;
    private static final int PRIVATE_INT_273 = 260;
    private static final int PRIVATE_INT_274 = 261;
    private static final int PRIVATE_INT_275 = 262;
    /**
     * keyBack holds 263 only because it follows PRIVATE_INT_275 = 262.
     */
    private static final int keyBack = 263;
    private static final int PRIVATE_INT_276 = 264;
    private static final int PRIVATE_INT_277 = 265;
    private static final int PRIVATE_INT_278 = 266;
    private static final int PRIVATE_INT_279 = 267;
    private static final int PRIVATE_INT_280 = 268;
    private static final int PRIVATE_INT_281 = 269;
    private static final int PRIVATE_INT_282 = 270;
    private static final int PRIVATE_INT_283 = 271;
    private static final int PRIVATE_INT_284 = 272;
    private static final int PRIVATE_INT_285 = 273;
    /**
     * SHORT_29 to SHORT_38 count 0 to 9. Then SHORT_39 jumps to 30 and SHORT_40 to 33, so 10 to
     * 29, 31 and 32 have no name in this group.
     */
    public static final short SHORT_29 = 0;
    public static final short SHORT_30 = 1;
    public static final short SHORT_31 = 2;
    public static final short SHORT_32 = 3;
    public static final short SHORT_33 = 4;
    public static final short SHORT_34 = 5;
    public static final short SHORT_35 = 6;
    public static final short SHORT_36 = 7;
    public static final short SHORT_37 = 8;
    public static final short SHORT_38 = 9;
    public static final short SHORT_39 = 30;
    public static final short SHORT_40 = 33;
    public static final int PUBLIC_INT_4 = 0;
    public static final int PUBLIC_INT_5 = 1;
    public static final int PUBLIC_INT_6 = 2;
    public static final int PUBLIC_INT_7 = 3;
    /**
     * These form groups of three that step by 4, and each group starts one above the previous
     * group: value = start + 4 * place. For example, PUBLIC_INT_14 sits at place 1 of the group
     * starting at 2, so 2 + 4 * 1 = 6. The values 3, 7 and 11 are not given a name here.
     */
    public static final int PUBLIC_INT_8 = 0;
    public static final int PUBLIC_INT_9 = 4;
    public static final int PUBLIC_INT_10 = 8;
    /**
     * DEFAULT_SIDE holds 1 because it opens the second group (1, 5, 9). PUBLIC_INT_5 and
     * PUBLIC_INT_17 hold the same value.
     */
    public static final int DEFAULT_SIDE = 1;
    public static final int PUBLIC_INT_11 = 5;
    public static final int PUBLIC_INT_12 = 9;
    public static final int PUBLIC_INT_13 = 2;
    public static final int PUBLIC_INT_14 = 6;
    public static final int PUBLIC_INT_15 = 10;
    /**
     * An unbroken run from 0 to 392 starts here and ends at PUBLIC_INT_399. The suffix is not the
     * value, and the gap between them shrinks after each named entry. For example, PUBLIC_INT_16 =
     * 0, PUBLIC_INT_108 = 93, PUBLIC_INT_200 = 189 and PUBLIC_INT_399 = 392. The values 0 to 10
     * repeat numbers already given to the group above, so readers in other classes get equal
     * values from different names.
     */
    public static final int PUBLIC_INT_16 = 0;
    public static final int PUBLIC_INT_17 = 1;
    public static final int PUBLIC_INT_18 = 2;
    public static final int PUBLIC_INT_19 = 3;
    public static final int PUBLIC_INT_20 = 4;
    public static final int PUBLIC_INT_21 = 5;
    public static final int PUBLIC_INT_22 = 6;
    public static final int PUBLIC_INT_23 = 7;
    public static final int PUBLIC_INT_24 = 8;
    public static final int PUBLIC_INT_25 = 9;
    public static final int PUBLIC_INT_26 = 10;
    public static final int PUBLIC_INT_27 = 11;
    public static final int PUBLIC_INT_28 = 12;
    public static final int PUBLIC_INT_29 = 13;
    public static final int PUBLIC_INT_30 = 14;
    public static final int PUBLIC_INT_31 = 15;
    public static final int PUBLIC_INT_32 = 16;
    public static final int PUBLIC_INT_33 = 17;
    public static final int PUBLIC_INT_34 = 18;
    public static final int PUBLIC_INT_35 = 19;
    public static final int PUBLIC_INT_36 = 20;
    public static final int PUBLIC_INT_37 = 21;
    public static final int PUBLIC_INT_38 = 22;
    public static final int PUBLIC_INT_39 = 23;
    public static final int PUBLIC_INT_40 = 24;
    public static final int PUBLIC_INT_41 = 25;
    public static final int PUBLIC_INT_42 = 26;
    public static final int PUBLIC_INT_43 = 27;
    public static final int PUBLIC_INT_44 = 28;
    public static final int PUBLIC_INT_45 = 29;
    public static final int PUBLIC_INT_46 = 30;
    public static final int PUBLIC_INT_47 = 31;
    public static final int PUBLIC_INT_48 = 32;
    public static final int PUBLIC_INT_49 = 33;
    public static final int PUBLIC_INT_50 = 34;
    public static final int PUBLIC_INT_51 = 35;
    public static final int PUBLIC_INT_52 = 36;
    public static final int PUBLIC_INT_53 = 37;
    public static final int PUBLIC_INT_54 = 38;
    public static final int PUBLIC_INT_55 = 39;
    public static final int PUBLIC_INT_56 = 40;
    public static final int PUBLIC_INT_57 = 41;
    public static final int PUBLIC_INT_58 = 42;
    public static final int PUBLIC_INT_59 = 43;
    public static final int PUBLIC_INT_60 = 44;
    public static final int PUBLIC_INT_61 = 45;
    public static final int PUBLIC_INT_62 = 46;
    public static final int PUBLIC_INT_63 = 47;
    public static final int PUBLIC_INT_64 = 48;
    public static final int PUBLIC_INT_65 = 49;
    public static final int PUBLIC_INT_66 = 50;
    public static final int PUBLIC_INT_67 = 51;
    public static final int PUBLIC_INT_68 = 52;
    public static final int PUBLIC_INT_69 = 53;
    public static final int PUBLIC_INT_70 = 54;
    public static final int PUBLIC_INT_71 = 55;
    public static final int PUBLIC_INT_72 = 56;
    public static final int PUBLIC_INT_73 = 57;
    public static final int PUBLIC_INT_74 = 58;
    public static final int PUBLIC_INT_75 = 59;
    public static final int PUBLIC_INT_76 = 60;
    public static final int PUBLIC_INT_77 = 61;
    public static final int PUBLIC_INT_78 = 62;
    public static final int PUBLIC_INT_79 = 63;
    public static final int PUBLIC_INT_80 = 64;
    public static final int PUBLIC_INT_81 = 65;
    public static final int PUBLIC_INT_82 = 66;
    public static final int PUBLIC_INT_83 = 67;
    public static final int PUBLIC_INT_84 = 68;
    public static final int PUBLIC_INT_85 = 69;
    public static final int PUBLIC_INT_86 = 70;
    public static final int PUBLIC_INT_87 = 71;
    public static final int PUBLIC_INT_88 = 72;
    public static final int PUBLIC_INT_89 = 73;
    public static final int PUBLIC_INT_90 = 74;
    public static final int PUBLIC_INT_91 = 75;
    public static final int PUBLIC_INT_92 = 76;
    public static final int PUBLIC_INT_93 = 77;
    public static final int PUBLIC_INT_94 = 78;
    public static final int PUBLIC_INT_95 = 79;
    public static final int PUBLIC_INT_96 = 80;
    public static final int PUBLIC_INT_97 = 81;
    public static final int PUBLIC_INT_98 = 82;
    public static final int PUBLIC_INT_99 = 83;
    public static final int PUBLIC_INT_100 = 84;
    public static final int PUBLIC_INT_101 = 85;
    public static final int PUBLIC_INT_102 = 86;
    public static final int PUBLIC_INT_103 = 87;
    public static final int PUBLIC_INT_104 = 88;
    public static final int PUBLIC_INT_105 = 89;
    public static final int PUBLIC_INT_106 = 90;
    public static final int PUBLIC_INT_107 = 91;
    /**
     * TILE_TOWN gets 92 from its slot after PUBLIC_INT_107 = 91. From here on the suffix runs 15
     * above the value (PUBLIC_INT_108 = 93), where before it ran 16 above.
     */
    public static final int TILE_TOWN = 92;
    public static final int PUBLIC_INT_108 = 93;
    public static final int PUBLIC_INT_109 = 94;
    public static final int PUBLIC_INT_110 = 95;
    public static final int PUBLIC_INT_111 = 96;
    public static final int PUBLIC_INT_112 = 97;
    public static final int PUBLIC_INT_113 = 98;
    public static final int PUBLIC_INT_114 = 99;
    public static final int PUBLIC_INT_115 = 100;
    public static final int PUBLIC_INT_116 = 101;
    public static final int PUBLIC_INT_117 = 102;
    public static final int PUBLIC_INT_118 = 103;
    public static final int PUBLIC_INT_119 = 104;
    public static final int PUBLIC_INT_120 = 105;
    public static final int PUBLIC_INT_121 = 106;
    public static final int PUBLIC_INT_122 = 107;
    /**
     * PUBLIC_VALUE_108, keyNumOne, CODE_ELSE and CODE_CHAR fill 108 to 111 by position.
     * PUBLIC_INT_123 resumes at 112, so the suffix now runs 11 above the value.
     */
    public static final int PUBLIC_VALUE_108 = 108;
    public static final int keyNumOne = 109;
    public static final int CODE_ELSE = 110;
    public static final int CODE_CHAR = 111;
    public static final int PUBLIC_INT_123 = 112;
    public static final int PUBLIC_INT_124 = 113;
    public static final int PUBLIC_INT_125 = 114;
    public static final int PUBLIC_INT_126 = 115;
    public static final int PUBLIC_INT_127 = 116;
    public static final int PUBLIC_INT_128 = 117;
    public static final int PUBLIC_INT_129 = 118;
    public static final int PUBLIC_INT_130 = 119;
    public static final int PUBLIC_INT_131 = 120;
    public static final int PUBLIC_INT_132 = 121;
    public static final int PUBLIC_INT_133 = 122;
    public static final int PUBLIC_INT_134 = 123;
    public static final int PUBLIC_INT_135 = 124;
    public static final int PUBLIC_INT_136 = 125;
    public static final int PUBLIC_INT_137 = 126;
    public static final int PUBLIC_INT_138 = 127;
    public static final int PUBLIC_INT_139 = 128;
    public static final int PUBLIC_INT_140 = 129;
    public static final int PUBLIC_INT_141 = 130;
    public static final int PUBLIC_INT_142 = 131;
    public static final int PUBLIC_INT_143 = 132;
    public static final int PUBLIC_INT_144 = 133;
    public static final int PUBLIC_INT_145 = 134;
    public static final int PUBLIC_INT_146 = 135;
    public static final int PUBLIC_INT_147 = 136;
    public static final int PUBLIC_INT_148 = 137;
    public static final int PUBLIC_INT_149 = 138;
    public static final int PUBLIC_INT_150 = 139;
    public static final int PUBLIC_INT_151 = 140;
    public static final int PUBLIC_INT_152 = 141;
    public static final int PUBLIC_INT_153 = 142;
    public static final int PUBLIC_INT_154 = 143;
    public static final int PUBLIC_INT_155 = 144;
    public static final int PUBLIC_INT_156 = 145;
    public static final int PUBLIC_INT_157 = 146;
    public static final int PUBLIC_INT_158 = 147;
    public static final int PUBLIC_INT_159 = 148;
    public static final int PUBLIC_INT_160 = 149;
    public static final int PUBLIC_INT_161 = 150;
    public static final int PUBLIC_INT_162 = 151;
    public static final int PUBLIC_INT_163 = 152;
    public static final int PUBLIC_INT_164 = 153;
    public static final int PUBLIC_INT_165 = 154;
    public static final int PUBLIC_INT_166 = 155;
    public static final int PUBLIC_INT_167 = 156;
    public static final int PUBLIC_INT_168 = 157;
    public static final int PUBLIC_INT_169 = 158;
    public static final int PUBLIC_INT_170 = 159;
    public static final int PUBLIC_INT_171 = 160;
    public static final int PUBLIC_INT_172 = 161;
    public static final int PUBLIC_INT_173 = 162;
    public static final int PUBLIC_INT_174 = 163;
    public static final int PUBLIC_INT_175 = 164;
    public static final int PUBLIC_INT_176 = 165;
    public static final int PUBLIC_INT_177 = 166;
    public static final int PUBLIC_INT_178 = 167;
    public static final int PUBLIC_INT_179 = 168;
    public static final int PUBLIC_INT_180 = 169;
    public static final int PUBLIC_INT_181 = 170;
    public static final int PUBLIC_INT_182 = 171;
    public static final int PUBLIC_INT_183 = 172;
    public static final int PUBLIC_INT_184 = 173;
    public static final int PUBLIC_INT_185 = 174;
    public static final int PUBLIC_INT_186 = 175;
    public static final int PUBLIC_INT_187 = 176;
    public static final int PUBLIC_INT_188 = 177;
    public static final int PUBLIC_INT_189 = 178;
    public static final int PUBLIC_INT_190 = 179;
    public static final int PUBLIC_INT_191 = 180;
    public static final int PUBLIC_INT_192 = 181;
    public static final int PUBLIC_INT_193 = 182;
    public static final int PUBLIC_INT_194 = 183;
    public static final int PUBLIC_INT_195 = 184;
    public static final int PUBLIC_INT_196 = 185;
    public static final int PUBLIC_INT_197 = 186;
    public static final int PUBLIC_INT_198 = 187;
    public static final int PUBLIC_INT_199 = 188;
    public static final int PUBLIC_INT_200 = 189;
    public static final int PUBLIC_INT_201 = 190;
    public static final int PUBLIC_INT_202 = 191;
    public static final int PUBLIC_INT_203 = 192;
    public static final int PUBLIC_INT_204 = 193;
    public static final int PUBLIC_INT_205 = 194;
    public static final int PUBLIC_INT_206 = 195;
    public static final int PUBLIC_INT_207 = 196;
    public static final int PUBLIC_INT_208 = 197;
    public static final int PUBLIC_INT_209 = 198;
    public static final int PUBLIC_INT_210 = 199;
    public static final int PUBLIC_INT_211 = 200;
    public static final int PUBLIC_INT_212 = 201;
    public static final int PUBLIC_INT_213 = 202;
    public static final int PUBLIC_INT_214 = 203;
    public static final int PUBLIC_INT_215 = 204;
    public static final int PUBLIC_INT_216 = 205;
    public static final int PUBLIC_INT_217 = 206;
    public static final int PUBLIC_INT_218 = 207;
    public static final int PUBLIC_INT_219 = 208;
    public static final int PUBLIC_INT_220 = 209;
    public static final int PUBLIC_INT_221 = 210;
    public static final int PUBLIC_INT_222 = 211;
    public static final int PUBLIC_INT_223 = 212;
    public static final int PUBLIC_INT_224 = 213;
    public static final int PUBLIC_INT_225 = 214;
    public static final int PUBLIC_INT_226 = 215;
    public static final int PUBLIC_INT_227 = 216;
    public static final int PUBLIC_INT_228 = 217;
    public static final int PUBLIC_INT_229 = 218;
    public static final int PUBLIC_INT_230 = 219;
    public static final int PUBLIC_INT_231 = 220;
    public static final int PUBLIC_INT_232 = 221;
    public static final int PUBLIC_INT_233 = 222;
    public static final int PUBLIC_INT_234 = 223;
    public static final int PUBLIC_INT_235 = 224;
    /**
     * CODE_INT and CODE_FOR fill 225 and 226. PUBLIC_INT_236 resumes at 227, so the suffix now
     * runs 9 above the value.
     */
    public static final int CODE_INT = 225;
    public static final int CODE_FOR = 226;
    public static final int PUBLIC_INT_236 = 227;
    public static final int PUBLIC_INT_237 = 228;
    public static final int PUBLIC_INT_238 = 229;
    public static final int PUBLIC_INT_239 = 230;
    public static final int PUBLIC_INT_240 = 231;
    public static final int PUBLIC_INT_241 = 232;
    public static final int PUBLIC_INT_242 = 233;
    public static final int PUBLIC_INT_243 = 234;
    public static final int PUBLIC_INT_244 = 235;
    public static final int PUBLIC_INT_245 = 236;
    public static final int PUBLIC_INT_246 = 237;
    public static final int PUBLIC_INT_247 = 238;
    public static final int PUBLIC_INT_248 = 239;
    public static final int PUBLIC_INT_249 = 240;
    public static final int PUBLIC_INT_250 = 241;
    public static final int PUBLIC_INT_251 = 242;
    public static final int PUBLIC_INT_252 = 243;
    public static final int PUBLIC_INT_253 = 244;
    public static final int PUBLIC_INT_254 = 245;
    public static final int PUBLIC_INT_255 = 246;
    public static final int PUBLIC_INT_256 = 247;
    public static final int PUBLIC_INT_257 = 248;
    public static final int PUBLIC_INT_258 = 249;
    public static final int PUBLIC_INT_259 = 250;
    public static final int PUBLIC_INT_260 = 251;
    public static final int PUBLIC_INT_261 = 252;
    public static final int PUBLIC_INT_262 = 253;
    public static final int PUBLIC_INT_263 = 254;
    public static final int PUBLIC_INT_264 = 255;
    public static final int PUBLIC_INT_265 = 256;
    public static final int PUBLIC_INT_266 = 257;
    public static final int PUBLIC_INT_267 = 258;
    public static final int PUBLIC_INT_268 = 259;
    public static final int PUBLIC_INT_269 = 260;
    public static final int PUBLIC_INT_270 = 261;
    public static final int PUBLIC_INT_271 = 262;
    public static final int PUBLIC_INT_272 = 263;
    public static final int PUBLIC_INT_273 = 264;
    public static final int PUBLIC_INT_274 = 265;
    public static final int PUBLIC_INT_275 = 266;
    public static final int PUBLIC_INT_276 = 267;
    public static final int PUBLIC_INT_277 = 268;
    public static final int PUBLIC_INT_278 = 269;
    public static final int PUBLIC_INT_279 = 270;
    public static final int PUBLIC_INT_280 = 271;
    public static final int PUBLIC_INT_281 = 272;
    public static final int PUBLIC_INT_282 = 273;
    public static final int PUBLIC_INT_283 = 274;
    public static final int PUBLIC_INT_284 = 275;
    public static final int PUBLIC_INT_285 = 276;
    public static final int PUBLIC_INT_286 = 277;
    public static final int PUBLIC_INT_287 = 278;
    public static final int PUBLIC_INT_288 = 279;
    public static final int PUBLIC_INT_289 = 280;
    public static final int PUBLIC_INT_290 = 281;
    public static final int PUBLIC_INT_291 = 282;
    public static final int PUBLIC_INT_292 = 283;
    public static final int PUBLIC_INT_293 = 284;
    public static final int PUBLIC_INT_294 = 285;
    public static final int PUBLIC_INT_295 = 286;
    public static final int PUBLIC_INT_296 = 287;
    public static final int PUBLIC_INT_297 = 288;
    public static final int PUBLIC_INT_298 = 289;
    public static final int PUBLIC_INT_299 = 290;
    public static final int PUBLIC_INT_300 = 291;
    public static final int PUBLIC_INT_301 = 292;
    public static final int PUBLIC_INT_302 = 293;
    public static final int PUBLIC_INT_303 = 294;
    public static final int PUBLIC_INT_304 = 295;
    public static final int PUBLIC_INT_305 = 296;
    public static final int PUBLIC_INT_306 = 297;
    public static final int PUBLIC_INT_307 = 298;
    public static final int PUBLIC_INT_308 = 299;
    public static final int PUBLIC_INT_309 = 300;
    public static final int PUBLIC_INT_310 = 301;
    public static final int PUBLIC_INT_311 = 302;
    public static final int PUBLIC_INT_312 = 303;
    public static final int PUBLIC_INT_313 = 304;
    public static final int PUBLIC_INT_314 = 305;
    public static final int PUBLIC_INT_315 = 306;
    public static final int PUBLIC_INT_316 = 307;
    public static final int PUBLIC_INT_317 = 308;
    public static final int PUBLIC_INT_318 = 309;
    public static final int PUBLIC_INT_319 = 310;
    public static final int PUBLIC_INT_320 = 311;
    public static final int PUBLIC_INT_321 = 312;
    public static final int PUBLIC_INT_322 = 313;
    public static final int PUBLIC_INT_323 = 314;
    public static final int PUBLIC_INT_324 = 315;
    public static final int PUBLIC_INT_325 = 316;
    public static final int PUBLIC_INT_326 = 317;
    public static final int PUBLIC_INT_327 = 318;
    public static final int PUBLIC_INT_328 = 319;
    public static final int PUBLIC_INT_329 = 320;
    public static final int PUBLIC_INT_330 = 321;
    public static final int PUBLIC_INT_331 = 322;
    public static final int PUBLIC_INT_332 = 323;
    public static final int PUBLIC_INT_333 = 324;
    public static final int PUBLIC_INT_334 = 325;
    public static final int PUBLIC_INT_335 = 326;
    public static final int PUBLIC_INT_336 = 327;
    public static final int PUBLIC_INT_337 = 328;
    public static final int PUBLIC_INT_338 = 329;
    public static final int PUBLIC_INT_339 = 330;
    public static final int PUBLIC_INT_340 = 331;
    public static final int PUBLIC_INT_341 = 332;
    public static final int PUBLIC_INT_342 = 333;
    public static final int PUBLIC_INT_343 = 334;
    public static final int PUBLIC_INT_344 = 335;
    public static final int PUBLIC_INT_345 = 336;
    public static final int PUBLIC_INT_346 = 337;
    public static final int PUBLIC_INT_347 = 338;
    public static final int PUBLIC_INT_348 = 339;
    public static final int PUBLIC_INT_349 = 340;
    public static final int PUBLIC_INT_350 = 341;
    public static final int PUBLIC_INT_351 = 342;
    public static final int PUBLIC_INT_352 = 343;
    public static final int PUBLIC_INT_353 = 344;
    public static final int PUBLIC_INT_354 = 345;
    public static final int PUBLIC_INT_355 = 346;
    public static final int PUBLIC_INT_356 = 347;
    public static final int PUBLIC_INT_357 = 348;
    public static final int PUBLIC_INT_358 = 349;
    public static final int PUBLIC_INT_359 = 350;
    public static final int PUBLIC_INT_360 = 351;
    public static final int PUBLIC_INT_361 = 352;
    public static final int PUBLIC_INT_362 = 353;
    public static final int PUBLIC_INT_363 = 354;
    /**
     * frameLimit gets 355 from its slot after PUBLIC_INT_363 = 354. Giving it another number
     * leaves 355 unused and may duplicate a neighbour.
     */
    public static final int frameLimit = 355;
    public static final int PUBLIC_INT_364 = 356;
    public static final int PUBLIC_INT_365 = 357;
    public static final int PUBLIC_INT_366 = 358;
    public static final int PUBLIC_INT_367 = 359;
    public static final int PUBLIC_INT_368 = 360;
    public static final int PUBLIC_INT_369 = 361;
    public static final int PUBLIC_INT_370 = 362;
    public static final int PUBLIC_INT_371 = 363;
    /**
     * The value 364 fits an int but not a Java byte, whose range is -128 to 127. Storing it in a
     * byte needs a cast and wraps to 364 - 256 = 108, which equals PUBLIC_VALUE_108.
     */
    public static final int paintFlagByte = 364;
    public static final int PUBLIC_INT_372 = 365;
    public static final int PUBLIC_INT_373 = 366;
    public static final int PUBLIC_INT_374 = 367;
    public static final int PUBLIC_INT_375 = 368;
    public static final int PUBLIC_INT_376 = 369;
    public static final int PUBLIC_INT_377 = 370;
    public static final int PUBLIC_INT_378 = 371;
    public static final int PUBLIC_INT_379 = 372;
    public static final int PUBLIC_INT_380 = 373;
    public static final int PUBLIC_INT_381 = 374;
    public static final int PUBLIC_INT_382 = 375;
    public static final int PUBLIC_INT_383 = 376;
    public static final int PUBLIC_INT_384 = 377;
    public static final int PUBLIC_INT_385 = 378;
    public static final int PUBLIC_INT_386 = 379;
    public static final int PUBLIC_INT_387 = 380;
    public static final int PUBLIC_INT_388 = 381;
    public static final int PUBLIC_INT_389 = 382;
    public static final int PUBLIC_INT_390 = 383;
    public static final int PUBLIC_INT_391 = 384;
    public static final int PUBLIC_INT_392 = 385;
    public static final int PUBLIC_INT_393 = 386;
    public static final int PUBLIC_INT_394 = 387;
    public static final int PUBLIC_INT_395 = 388;
    public static final int PUBLIC_INT_396 = 389;
    public static final int PUBLIC_INT_397 = 390;
    public static final int PUBLIC_INT_398 = 391;
    public static final int PUBLIC_INT_399 = 392;

    private static final int CODE_121 = 121;
    private static final int CODE_123 = 123;
    private static final int CODE_158 = 158;
    private static final int FRAME_OPTIONS = 234;
    public static final int SLOT_FIVE = 5;
    public static final int STATE_HELP = 9;
    public static final int CODE_75 = 75;
    public static final int CODE_111 = 111;
    public static final int CODE_225 = 225;
    public static final int CODE_226 = 226;
    public static final int SPRITE_393 = 393;
    public static final int SPRITE_394 = 394;
    public static final int SPRITE_395 = 395;
    public static final int SPRITE_396 = 396;
    public static final int SPRITE_397 = 397;
    public static final int SPRITE_398 = 398;
    public static final int SPRITE_399 = 399;
    public static final int SPRITE_400 = 400;
    public static final int SPRITE_401 = 401;
    public static final int SPRITE_402 = 402;
    public static final int SPRITE_403 = 403;
    public static final int SPRITE_404 = 404;
    public static final int SPRITE_405 = 405;
    public static final int SPRITE_406 = 406;
    public static final int SPRITE_407 = 407;
    public static final int SPRITE_408 = 408;
    public static final int SPRITE_409 = 409;
    public static final int SPRITE_410 = 410;
    public static final int SPRITE_411 = 411;
    public static final int SPRITE_412 = 412;
    public static final int SPRITE_413 = 413;
    public static final int SPRITE_414 = 414;
    public static final int SPRITE_415 = 415;
    public static boolean needsRedraw = true;
    public static boolean canMove = true;
    public static boolean autoSolve = false;
    public static boolean overviewShown = false;
    public static boolean allowWalls = false;
    public static byte difficulty = 1;
    public static byte gameSpeed = 1;
    public static byte menuVariant = 0;
    public static short screenState = -2;
    public static short nextState = -100;
    public static byte pendingMap = -100;
    static short[] labelWidths = null;
    static short[] altLabelWidths = null;
    public static int frameCounter = 0;
    public static int frameTimer = 0;
    public static boolean dirtyFlag = false;
    public static boolean bufferReady = false;
    private static short currentLevel = 0;
    private static short cursorX = 0;
    private static short cursorY = 0;
    private static byte[] pathBuffer = null;
    private static byte lastSelectedRow = -1;
    private static byte lastSelectedCol = -1;
    private static short scrollX3 = 0;
    private static short scrollY3 = 0;
    private static short selectedIndex2 = 0;
    private static short hoverNode = 100;
    private static int lastHoverIndex = -1;
    private static int prevSelection = -1;
    private static boolean actionTaken = false;
    private static boolean blockInput = false;
    private static boolean inputLocked = false;
    private static boolean hasFlagged = false;
    private static boolean wrapped = false;
    private static boolean shiftHeld = false;
    private static long shiftPressTime = 0L;
    private static short pendingAction2 = 0;
    private static int savedScrollX = 0;
    private static int savedScrollY = 0;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int scrollStep = 8;
    private static int cachedColumn;
    private static int cachedRow;
    private static int columnCursor;
    private static int mapTileY;
    private static int mapStartX = 0;
    private static int mapStartY = 0;
    private static int cellCol;
    private static int cellRow = 0;
    private static int stepIndex;
    private static int stepCount = 0;
    public static final int CELL_SIZE = 8;
    public static final int CELL_SIZE_B = 8;
    public static final int CELL_SIZE_C = 16;
    public static final int CELL_SIZE_D = 16;
    public static int cellWidth = 8;
    public static int cellHeight = 8;
    public static int marginX = 8;
    public static int marginY = 176;
    public static short[][] frames = null;
    public static short[][] frameSet = null;
    public static short[][] altFrames = null;
    /**
     * Copies the reference frames holds at class load, which is null, so shadowFrames does not
     * follow later assignments to frames.
     */
    public static short[][] shadowFrames = frames;
    /**
     * Sized once at class load from cellWidth and cellHeight of 8: 239 / 8 + 3 = 32 columns and
     * 303 / 8 + 3 = 40 rows. The two cell fields must stay declared above this line, since
     * otherwise they still read 0 here and class loading fails with a division by zero. Later
     * changes to cellWidth or cellHeight do not resize columnIndex or rowIndex.
     */
    private static int mapCols = 239 / cellWidth + 3;
    private static int mapRows2 = 303 / cellHeight + 3;
    private static int[] columnIndex = new int[mapCols];
    private static int[] rowIndex = new int[mapRows2];
    public static short rowStep = 2;
    public static byte baseValue = 12;
    public static byte currentFrame = 0;
    public static byte[][] baseGrid = new byte[17][17];
    public static byte[][] gridState = new byte[17][17];
    public static short mapColumns = 0;
    public static short mapRows = 0;
    public static byte[][][] levelLayers;
    public static byte[][][] tileLayers = new byte[21][][];
    public static byte[] frameBuffer = new byte[21];
    public static final int PANEL_W = 7;
    public static final int PANEL_H = 7;
    public static final int PANEL_X = 28;
    public static final int PANEL_Y = 30;
    private static short tileSet = 0;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static Graphics screenGraphics;
    private static byte[] exitList = new byte[0];
    private static byte[] listData2 = new byte[0];
    private static byte[] keyList = new byte[0];
    private static byte[] boundsData = new byte[0];
    private static byte[] optionData = new byte[0];
    static int pendingKey = 0;
    public static long lastActionTime = 0L;
    public static boolean flagLoaded = false;
    public static boolean attackPending = false;
    public static boolean pathDone = false;
    public static boolean pathDirty = false;
    public static int maxHealth = 1000;
    public static int bonus = 0;
    public static byte level = 1;
    public static int brightness = 0;
    public static int experience = 100;
    public static byte bonusBase = 0;
    public static byte attackSkill = 0;
    public static byte defenseSkill = 0;
    public static byte magicSkill = 0;
    public static byte flagD = 0;
    public static final byte MENU_DEFAULT = 5;
    public static final short NO_ITEM = 0;
    public static short mode = 1;
    public static short lastSelection = -1;
    /**
     * Slots holding -1 are empty and are skipped by findNode.
     */
    public static short[] ownedNodes;
    public static short[] nodeOrder;
    public static final byte KIND_NONE = 0;
    static final byte ROLE_NONE = 0;
    static final byte ROLE_ONE = 1;
    static final byte ROLE_TWO = 2;
    static final byte ROLE_THREE = 3;
    static final byte ROLE_FOUR = 4;
    static final byte ROLE_FIVE = 5;
    static final byte ROLE_SIX = 6;
    static final byte ROLE_SEVEN = 7;
    static final byte ROLE_EIGHT = 8;
    static final byte ROLE_NINE = 9;
    static final byte ROLE_TEN = 10;
    static final byte ROLE_ELEVEN = 11;
    static final byte ROLE_TWELVE = 12;
    static final byte ROLE_THIRTEEN = 13;
    static final byte ROLE_FOURTEEN = 14;
    public static final byte TYPE_NONE = 0;
    public static final byte TYPE_ONE = 1;
    public static final byte TYPE_TWO = 2;
    public static final byte TYPE_THREE = 3;
    public static final short TYPE_FOUR = 4;
    public static short[] spriteXs;
    public static short[] spriteYs;
    public static final byte NODE_SLOTS = 4;
    /**
     * Four shorts per node, so node n starts at index n * 4.
     */
    public static short[] nodeInfo;
    public static final byte INFO_SLOTS = 4;
    public static byte[] regionData;
    public static final byte FIELD_NONE = 0;
    public static final byte FIELD_ONE = 1;
    public static final byte FIELD_THREE = 3;
    public static final byte FIELD_FOUR = 4;
    public static final byte FIELD_FIVE = 5;
    public static final byte FIELD_SIX = 6;
    public static final byte FIELD_SEVEN = 7;
    public static final byte FIELD_EIGHT = 8;
    public static final byte FIELD_NINE = 9;
    public static final byte FIELD_TEN = 10;
    public static final byte FIELD_SEVENTEEN = 17;
    public static final byte FIELD_TWENTYSEVEN = 27;
    public static final byte FIELD_TWO = 2;
    public static byte recordStride = 6;
    public static byte[] levelData;
    public static final byte ACTION_NONE = 0;
    public static final byte DEFAULT_FLAG = 1;
    public static final byte ACTION_TWO = 2;
    public static final byte ACTION_THREE = 3;
    public static final byte ACTION_FOUR = 4;
    public static final byte ACTION_FIVE = 5;
    public static final byte ACTION_SIX = 6;
    public static final byte MAX_UNIT_TYPES = 7;
    public static final byte ACTION_EIGHT = 8;
    public static final byte ACTION_NINE = 9;
    public static byte[] entryData;
    public static short[] entryIndex;
    public static byte[] itemCounts = new byte[8];
    public static byte[] bitmapFlags = new byte[21];
    public static short[] enemyTypes;
    /**
     * Pairs per unit: the even slot is a record index into levelData, menuIconsA and menuIconsB,
     * and the odd slot is a count.
     */
    public static short[] nodeCounts;
    public static byte[] unitPositions;
    public static byte[] bonusSlots;
    public static final short PHASE_NONE = 0;
    public static final short PHASE_ONE = 1;
    public static final short PHASE_TWO = 2;
    public static final short PHASE_THREE = 3;
    public static int cursorBlink = 0;
    public static int menuIndex = 2;
    public static int cursorCol = 0;
    public static int cursorRow = 0;
    public static final int[] SCREEN_RECT = {0, 0, SCREEN_WIDTH, SCREEN_HEIGHT};
    public static final int[] SCREEN_RECT_ALT = {0, 8, 240, 312};
    public static final int[] largeViewport = {0, 0, 256, 320};
    /**
     * Points at the SCREEN_RECT array itself, so writing an element through screenRect changes
     * SCREEN_RECT too.
     */
    public static int[] screenRect = SCREEN_RECT;
    public static byte[] tileRemap = {0, 1, 6, 5, 9, 7, 16, 14, 4, 3, 2, 15, 4, 13, 11, 12, 10, 8, 6, 13, 13, 3, 17, 19, 20,
            20};
    private static byte[] colorIndex = null;
    private static byte[] rowData = null;
    private static byte[] rowFlags = null;
    private static byte[] rowExtra = null;
    protected static Image[] imageCache = new Image[33];
    public static final int VIEW_A = 0;
    public static final int VIEW_B = 1;
    public static byte[] imageIndex;
    public static short[] frameRects;
    public static short[] regionLinks;
    public static short[] regionExtras;
    public static final byte VALUE_NONE = 0;
    public static final byte VALUE_ONE = 1;
    public static final byte VALUE_TWO = 2;
    public static final int GRID_W = 20;
    public static final int GRID_H = 17;
    public static final int PAD_A = 24;
    public static final int PAD_B = 6;
    public static final int PAD_C = 3;
    public static final int PAD_D = 10;
    public static final int PAD_E = 36;
    public static final int PAD_F = 33;
    public static final int PAD_G = 40;
    public static final int PAD_H = 3;
    private static final int[] alignShifts = {31, 1, 0};
    private static byte[] iconOffsetX;
    private static byte[] iconOffsetY;
    private static byte[] lineGaps;
    private static byte lineHeight;
    private static byte defaultGap;
    private static byte charSpacing;
    static short[] textOffsets;
    static String textData;
    /**
     * System face, bold, small size; paint sets it on every frame.
     */
    static Font font = Font.getFont(0, 1, 8);
    public static final byte NO_VALUE_A = -1;
    public static final byte NO_VALUE_B = -2;
    public static final byte SOFT_KEY_A = 120;
    public static final byte SOFT_KEY_B = 118;
    public static byte[] scrollIconIds;
    public static long lastKeyTime = 0L;
    public static boolean firstKeyPress = true;
    public static short startNode = 0;
    public static int scrollX2 = 0;
    public static int scrollY2 = 0;
    public static int cursorIndex = 0;
    public static int pendingIndex = -1;
    public static boolean useAltLabel = false;
    public static final int LIST_GAP = 11;
    public static final int LIST_ROWS = 7;
    public static boolean screenReady = true;
    static int flashTicks = 0;
    static int flashCount = 0;
    static int flashIndex = 0;
    static boolean mapChanged = false;
    static int bonus2 = 0;
    public static int firstUnitIndex2 = 51;
    public static byte[] sideBonus;
    public static byte[] variantBonus;
    static short splashStep = 0;
    static Image logoImage;
    static boolean showLogo = true;
    static int idleTicks = 0;
    public static byte[] listData;
    static boolean introDone = false;
    public static final int SPRITE_341 = 341;
    static int menuRows = 5;
    static int menuCount = 0;
    static int unitCount = 0;
    static short textScroll = 0;
    static int menuSelection = 0;
    static final short[][] iconRanges = {{332, 339}, {340, 350}, {351, 362}, {363, 374}, {380, 393}, {396, 410}, {0, 10},
            {375, 378}};
    /**
     * One slot per entry of iconRanges, 8 in all.
     */
    static Image[] iconImages = new Image[iconRanges.length];
    static final int ICON_COUNT = 12;
    static Image digitsImage;
    public static final int OPTION_0 = 0;
    public static final int OPTION_1 = 1;
    public static final int OPTION_2 = 2;
    public static final int OPTION_3 = 3;
    public static final int OPTION_4 = 4;
    public static final int OPTION_5 = 5;
    public static final int OPTION_6 = 6;
    public static final int OPTION_7 = 7;
    public static final int OPTION_8 = 8;
    public static final int OPTION_9 = 9;
    public static final int OPTION_10 = 10;
    public static final int OPTION_11 = 11;
    public static final int OPTION_12 = 12;
    public static final int OPTION_13 = 13;
    public static final int OPTION_14 = 14;
    public static final int OPTION_15 = 15;
    public static final int OPTION_16 = 16;
    public static final int OPTION_17 = 17;
    public static final int OPTION_18 = 18;
    public static final int OPTION_19 = 19;
    public static final int OPTION_20 = 20;
    public static final int OPTION_21 = 21;
    public static final int OPTION_22 = 22;
    public static final int OPTION_23 = 23;
    public static final int OPTION_24 = 24;
    public static final int OPTION_25 = 25;
    public static final int OPTION_26 = 26;
    public static final int OPTION_27 = 27;
    public static final int OPTION_28 = 28;
    public static final int OPTION_29 = 29;
    public static final int OPTION_30 = 30;
    public static final int OPTION_31 = 31;
    public static final int OPTION_32 = 32;
    public static final int OPTION_33 = 33;
    public static final int OPTION_34 = 34;
    public static final int OPTION_35 = 35;
    public static final int OPTION_36 = 36;
    public static final int OPTION_37 = 37;
    public static final int OPTION_38 = 38;
    public static final int OPTION_39 = 39;
    public static final int OPTION_40 = 40;
    public static final int OPTION_41 = 41;
    public static final int OPTION_42 = 42;
    public static final int OPTION_43 = 43;
    public static final int OPTION_44 = 44;
    public static final int OPTION_45 = 45;
    public static final int OPTION_46 = 46;
    public static final int OPTION_47 = 47;
    public static final int OPTION_48 = 48;
    public static final int OPTION_49 = 49;
    public static final int OPTION_50 = 50;
    public static final int OPTION_51 = 51;
    public static final int OPTION_52 = 52;
    public static final int OPTION_53 = 53;
    public static final int OPTION_54 = 54;
    public static final int OPTION_55 = 55;
    public static short[][] tileSpawns = {{18, 0, 0, 18, 3, 1, 50, 0, 2, 50, 3, 3, 18, 9, 4, 18, 6, 5, 50, 9, 6, 50, 6, 7},
            {38, 12, 0, 38, 12, 0, 49, 14, 0, 20, 15, 0, 65, 15, 0},
            {18, 19, 0, 34, 19, 0, 49, 38, 0, 20, 24, 0, 35, 24, 0},
            {18, 26, 0, 34, 26, 0, 33, 28, 0, 20, 26, 0, 19, 30, 0},
            {18, 31, 0, 34, 31, 0, 17, 33, 0, 20, 34, 0, 35, 34, 0},
            {18, 41, 0, 34, 41, 0, 33, 43, 0, 20, 45, 0, 51, 45, 0},
            {18, 48, 0, 34, 48, 0, 49, 50, 0, 20, 53, 0, 51, 53, 0},
            {18, 56, 0, 34, 56, 0, 65, 58, 0, 20, 62, 0, 35, 62, 0},
            {18, 64, 0, 34, 64, 0, 49, 66, 0, 20, 70, 0, 35, 70, 0},
            {18, 72, 0, 34, 72, 0, 33, 74, 0, 20, 76, 0, 35, 76, 0},
            {18, 78, 0, 34, 78, 0, 49, 80, 0, 20, 83, 0, 51, 83, 0},
            {18, 86, 0, 34, 86, 0, 65, 88, 0, 20, 92, 0, 99, 92, 0}, {50, 98, 0}, {18, 101, 0, 35, 101, 0},
            {18, 103, 0, 51, 103, 0}, {18, 106, 0, 83, 106, 0}, {18, 111, 0, 67, 111, 0}, {18, 115, 0, 51, 115, 0},
            {18, 118, 0, 51, 118, 0}, {18, 121, 0, 51, 121, 0}, {18, 124, 0, 51, 124, 0}, {18, 127, 0, 51, 127, 0},
            {18, 130, 0, 51, 130, 0}, {18, 133, 0, 51, 133, 0}, {18, 138, 0, 69, 138, 0}, {18, 142, 0, 69, 142, 0},
            {18, 146, 0, 69, 146, 0}, {18, 150, 0, 53, 150, 0}, {18, 153, 0, 69, 153, 0}, {18, 157, 0, 69, 157, 0},
            {18, 161, 0, 69, 161, 0}, {18, 165, 0, 69, 165, 0}, {18, 169, 0, 69, 169, 0}, {18, 173, 0, 69, 173, 0},
            {18, 177, 0, 53, 177, 0}, {18, 180, 0, 53, 180, 0}, {18, 183, 0, 69, 183, 0}, {18, 187, 0, 21, 187, 0},
            {18, 188, 0, 85, 188, 0}, {18, 193, 0, 21, 193, 0}, {18, 194, 0, 21, 194, 0}, {18, 195, 0, 21, 195, 0},
            {18, 196, 0, 21, 196, 0}, {18, 197, 0, 21, 197, 0}, {18, 198, 0, 21, 198, 0}, {18, 199, 0}, {18, 200, 0},
            {69, 205, 0}, {131, 209, 0}, {99, 217, 0}, {54, 223, 0}, {323, 226, 0}, {18, 203, 0}, {18, 204, 0},
            {18, 202, 0}, {18, 201, 0}};
    public static short[] animState = new short[100];
    public static String playerLabel = "wxl";
    public static final int MAX_LABEL = 40;
    public static int prevMenuX = 0;
    public static int prevMenuY = 0;
    public static int menuX = 0;
    public static int menuY = 0;
    public static final int LABEL_SLOTS = 6;
    public static int blinkTicks = 0;
    static boolean animating = false;
    static boolean debugOverlay = false;
    static int turnEnded = 0;
    static int animIndex = 0;
    static int animLimit = 1;
    public static final int COLOR_A = 2306668;
    public static final int COLOR_B = 6516156;
    static int frameLag = 0;
    public static boolean dirty = false;
    public static int skipNode = -1;
    public static int lastAttacker = -1;
    public static int combatFlag = 0;
    public static int holdNode = -1;
    static short pendingNode = -1;
    static short[] pathXs = null;
    static short[] pathYs = null;
    static short pathStart = 0;
    static short pathEnd = 0;
    static int pathTimer = 0;
    static boolean pathActive = false;
    static boolean pathFinished = false;
    public static int pendingTarget = 0;
    public static int hoverIndex = -1;
    static final int MASK_EIGHT = 8;
    static final int MASK_FOUR = 4;
    static final int MASK_TWO = 2;
    static int stepX = 0;
    static int stepY = 0;
    static int hitCount = 0;
    static boolean selectionLocked = false;
    static int pathCost = 0;
    static int pathLength = 0;
    static byte[] selectedStats;
    static byte[] selectedStatsAlt;
    static short selectedCount;
    static short lastPage;
    static byte selectedPage = 0;
    static byte selectedIndex = 0;
    static byte blinkState = 0;
    static byte cursorStep = 0;
    static short hpDisplay = 0;
    static short scoreDisplay = 0;
    static byte mapDirty = 0;
    static byte moveDir = 0;
    static byte fireTicks = 0;
    static byte fireCount = 0;
    static byte attackCount = 0;
    static byte variantKind = 0;
    static short pickedIndex;
    static short iconX;
    static short iconY;
    static short statDisplay;
    static short bossKind;
    private static String altLabel;
    private static short altLabelOffset;
    public static final int ROW_HEIGHT = 24;
    public static boolean dirty2 = true;
    public static final String KEY_S = "S";
    public static final String KEY_G = "G";
    public static boolean wasShown = false;
    public static final int MIN_OFFSET = -6;
    public static final int KEY_NONE = -7;
    public static final byte KEY_UP = -3;
    public static final byte KEY_DOWN = -4;
    public static final byte KEY_LEFT = -1;
    public static final byte KEY_RIGHT = -2;
    public static final byte KEY_FIRE = -5;
    public static final byte KEY_A_SOFT = -6;
    public static final byte KEY_B_SOFT = -7;
    public static final byte KEY_C_SOFT = -5;
    public static final byte KEY_ZERO = 0;
    public static final byte KEY_ONE = 1;
    private static final byte[] codeTable = {-3, 2, -4, 5, -1, 1, -2, 6, -6, -6, -7, -7, -5, 8, 52, 2, 54, 5, 50, 1, 56, 6, 53,
            8};
    public static final byte NO_CODE_A = -1;
    public static final byte NO_CODE_B = -2;
    private static volatile int pendingMode = 0;
    static int loadProgress = -1;
    public static long sessionTime = 0L;
    public static SoundPlayer[] musicTracks = null;
    public static final byte MODE_0 = 0;
    public static final byte MODE_1 = 1;
    public static final byte MODE_2 = 2;
    public static final byte MODE_3 = 3;
    public static final byte MODE_4 = 4;
    public static final byte MODE_5 = 5;
    public static final byte MODE_6 = 6;
    public static final byte MODE_7 = 7;

    /**
     * keyPressed and paint dereference navigator, so it is created here before any input or paint
     * can use it.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        navigator = new SaveData(this);
    }

    public static final short entryId(int group) {
        return entryIndex[group * 2];
    }

    public static final short entryValue(int group) {
        // Even slots hold the id, odd slots the value; entry 0 reads one higher while dirty is
        // set.
        return (short) (entryIndex[group * 2 + 1] + (group == 0 && dirty ? 1 : 0));
    }

    // The high byte of a node's first record word, scaled by the base value.
    public static final int nodeSize(short nodeId) {
        // Multiplies before dividing, so the result truncates only once: a high byte of 20 with
        // baseValue 12 gives 20 * 17 / 5 = 68. The shift keeps the sign, so a negative first word
        // gives a negative size.
        return (nodeInfo[nodeId * 4] >> 8) * (5 + baseValue) / 5;
    }

    /**
     * Scans ownedNodes in order and returns the first node whose column and row both match,
     * skipping slots that hold -1. Returns -100 when nothing matches, so callers must test for
     * -100 before using the result as an index. ownedNodes must be set before any call.
     */
    public static final short findNode(short column, short row) {
        for (short i = 0; i <= ownedNodes.length - 1; i++) {
            if (ownedNodes[i] != -1 && column == nodeColumn(ownedNodes[i]) && row == nodeRow(ownedNodes[i])) {
                return ownedNodes[i];
            }
        }
        return -100;
    }

    public static final byte nodeColumn(short nodeId) {
        // Bits 0 to 4 of the node's second word, so 0 to 31. A word of 0x00A3 gives column 3 and
        // row 5.
        return (byte) (nodeInfo[nodeId * 4 + 1] & 0x1f);
    }

    public static final byte nodeRow(short nodeId) {
        // Bits 5 to 9 of the same word; masking after the shift keeps the result in 0 to 31 even
        // when the short is negative.
        return (byte) (nodeInfo[nodeId * 4 + 1] >> 5 & 0x1f);
    }

    public static final short nodeCost(short nodeId) {
        // Low 5 bits of the third word. Node 0 costs 3 more whenever findIndex(18, 1) returns
        // anything other than -1.
        return (short) ((nodeInfo[nodeId * 4 + 2] & 0x1f) + (nodeId == 0 && findIndex(18, 1) != -1 ? 3 : 0));
    }

    public static final boolean isRanged(int type) {
        // levelData holds one record of recordStride bytes per index, 6 as initialised; this reads
        // bit 0 of byte 3.
        return (levelData[type * recordStride + 3] & 1) > 0;
    }

    public static final boolean isFlying(int type) {
        // Bit 0 of byte 4 of the record.
        return (levelData[type * recordStride + 4] & 1) > 0;
    }

    public static final byte attackOf(int type) {
        // Bits 1 to 3 of byte 3 plus the record's menuIconsA. A byte 3 of 0x0B gives attack 5 and
        // also marks the type ranged. menuIconsA needs an entry for every record index passed
        // in.
        return (byte) ((levelData[type * recordStride + 3] >> 1 & 7) + menuIconsA[type]);
    }

    public static final byte defenseOf(int type) {
        // Bits 4 to 6 of byte 5 plus the record's menuIconsB; the sum is cast to byte without a
        // range check.
        return (byte) ((levelData[type * recordStride + 5] >> 4 & 7) + menuIconsB[type]);
    }

    public final void keyPressed(int keyCode) {
        // An open dialog takes the soft keys and fire before the game does.
        if (navigator.openState != 0) {
            // Any key other than -5, -6 and -7 is dropped here and never reaches the game while
            // the dialog is open.
            if (keyCode != -6 && keyCode != -5) {
                if (keyCode == -7) {
                    navigator.onSoftKey(false);
                }
            } else {
                navigator.onSoftKey(true);
            }
            return;
        }
        // State -1 ignores all input.
        if (screenState == -1) {
            return;
        }
        // In state 0 with overviewShown, the first key of any kind calls loadStateTiles(0) with
        // rowStep 2. The flag is then cleared so this happens only once, and that key is not
        // otherwise handled.
        if (screenState == 0 && overviewShown) {
            rowStep = 2;
            nextState = 0;
            loadStateTiles(nextState);
            overviewShown = false;
            return;
        }
        // Keys reach the game only while input is not blocked and either the state is neither 0
        // nor 6 or currentLevel is 0. In states 0 and 6 on any other level every key is ignored.
        if ((screenState != 6 && screenState != 0 || currentLevel == 0) && !blockInput) {
            // Soft keys run their handler here and then still enter the switch below. There they
            // fall to the per-state branch and match none of its codes.
            if (keyCode == -6) {
                onLeftSoftKey();
            } else if (keyCode == -7) {
                onRightSoftKey();
            }
            switch (keyCode) {
                case -5:
                case 53:
                    handleAction(false);
                    break;
                // Game-action directions and the digits 2, 4, 6 and 8 are only stored in
                // pendingKey here, and keyReleased clears it again.
                case -4:
                case -3:
                case -2:
                case -1:
                case 50:
                case 52:
                case 54:
                case 56:
                    if (screenState == 0 || screenState == 6) {
                        lastKeyTime = System.currentTimeMillis();
                        firstKeyPress = true;
                    }
                    pendingKey = keyCode;
                    break;
                default:
                    switch (screenState) {
                        case 0:
                            // Once flagLoaded or pathDone is set, state 0 ignores '*', '0' and
                            // '#'.
                            if (!flagLoaded && !pathDone) {
                                if (keyCode == 42) {
                                    turnEnded = 1;
                                }
                                if (keyCode == 48) {
                                    // Converts the cursor to a map cell. cursorCol 3 with scrollX
                                    // 40 and cellWidth 8 gives column 8.
                                    short node = findNode((short) (cursorCol + scrollX / cellWidth),
                                            (short) (cursorRow + scrollY / cellHeight));
                                    // -100 means no node was found, and node 0 never gets a
                                    // message.
                                    if (node != -100 && node != 0) {
                                        int size = nodeSize(node);
                                        if (size > 0) {
                                            // Sizes under 30 show message 408, under 50 show 409,
                                            // and larger ones 410. Zero or negative sizes show
                                            // nothing.
                                            requestScreen(size < 30 ? 408 : size < 50 ? 409 : 410, (short) 0, (byte) 2);
                                        }
                                    }
                                }
                                // '#' works only on level 0 once pathBuffer exists. Setting both
                                // flags stops any further state-0 keys, so it fires once.
                                if (keyCode == 35 && currentLevel == 0 && !flagLoaded && pathBuffer != null) {
                                    flagLoaded = true;
                                    pathDone = true;
                                }
                            }
                            return;
                        case 6:
                            if (keyCode == 48) {
                                // The modulo 110 is applied before the test, and 100 then means no
                                // unit under the cursor.
                                pickedIndex = (short) (findUnitAt(currentLevel, cursorCol, cursorRow) % 110);
                                if (pickedIndex == 100) {
                                    return;
                                }
                                byte stackSize = levelData[nodeCounts[pickedIndex * 2] * recordStride + 2];
                                if (pickedIndex != 100) {
                                    // Rounds the count up to whole stacks of the record's byte-2
                                    // size. A count of 7 with stack size 3 gives (7 + 3 - 1) / 3 =
                                    // 3.
                                    showInfo(nodeCounts[pickedIndex * 2],
                                            (short) ((nodeCounts[pickedIndex * 2 + 1] + stackSize - 1) / stackSize),
                                            menuIconsA[nodeCounts[pickedIndex * 2]],
                                            menuIconsB[nodeCounts[pickedIndex * 2]]);
                                    // Keeps the state being left, 6, before requesting state 16.
                                    bossKind = screenState;
                                    nextState = 16;
                                }
                                return;
                            }
                            // '*' starts a hold timed from shiftPressTime, and its release in
                            // keyReleased ends it.
                            if (keyCode == 42) {
                                shiftHeld = true;
                                shiftPressTime = System.currentTimeMillis();
                            }
                            return;
                        default:
                            return;
                    }
            }
            return;
        }
    }

    protected void keyReleased(int keyCode) {
        // Any release clears pendingKey, even the release of a key other than the one stored.
        pendingKey = 0;
        if (keyCode == 42) {
            shiftHeld = false;
            shiftPressTime = 0L;
        }
    }

    /**
     * Fixed order: tick, the optional clear, render, then the dialog on top. Exceptions from tick
     * and from rendering are caught and logged separately, so a failing tick still lets the frame
     * and the dialog draw.
     */
    protected final void paint(Graphics graphics) {
        graphics.setFont(font);
        screenGraphics = g = graphics;
        try {
            tick();
        } catch (Exception err) {
            System.out.println("U");
            err.printStackTrace();
        }
        // After wasShown the whole 240x320 screen is painted black once before rendering.
        if (wasShown) {
            wasShown = false;
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.setColor(0);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
        try {
            renderScreen();
        } catch (Exception err) {
            System.out.println(new StringBuffer().append("R ").append(err.toString()).toString());
            err.printStackTrace();
        }
        navigator.draw(graphics);
    }

    /**
     * index must lie in 0 to 32. System.gc is requested only when an image was actually dropped.
     */
    public static final void releaseImage(int index) {
        if (imageCache[index] != null) {
            imageCache[index] = null;
            System.gc();
        }
    }

	private static final int codeF = 157;

	private static final int	FLAG_HIDDEN_D = 228;
	private static final int	TILE_MARSH = 229;
	private static final int	FLAG_HIDDEN_E = 230;
	private static final int	codeH = 232;
	


	public static short[] frameFlips;

	public static final int layoutX = 46;

	
	public static final void setPanelSlots(int panelType) {
		for (int i = 9; i < 33; i++) {
			releaseImage(i);
		}
		if (panelType == 0) {
			releaseImage(5);
			releaseImage(7);
			releaseImage(8);
			releaseImage(9);
			releaseImage(6);
		} else {
			releaseImage(2);
			releaseImage(4);
			releaseImage(8);
			releaseImage(9);
		}
	}

	
	
	public static final Image loadImage(int imageId) {
		if (imageCache[imageId] == null) {
			try {
				// A failed load leaves the slot null and is retried on the next call.
				imageCache[imageId] = Image.createImage("/" + imageId + ".png");
			} catch (IOException e) {
			}
		}
		return imageCache[imageId];
	}

	public static final void drawClippedImage(Graphics g, int imageId, int x, int y, 
			int anchor, int[] clip) {
		Image image = loadImage(imageId);
		setClipRect(g, clip);
		x += alignOffsetX(image.getWidth(), anchor);
		y += alignOffsetY(image.getHeight(), anchor);
		g.clipRect(x, y, image.getWidth(), image.getHeight());
		if ((g.getClipWidth() | g.getClipWidth()) > 0) {
			g.drawImage(image, x, y, 0);
		}
	}

	public static final short getFrameWidth(int frameId) {
		// frameRects holds 4 shorts per frame: source x, source y, width, height.
		return frameRects[(frameId << 2) + 2];
	}

	public static final short getFrameHeight(int frameId) {
		return frameRects[(frameId << 2) + 3];
	}

	public static final void drawFrame(Graphics g, int frameId, int x, int y, int anchor, int[] clip) {
		if (frameId != -1) {
			Image image = loadImage(imageIndex[frameId]);
			int base = frameId << 2;
			drawImageRegion(g, image, frameRects[base + 0], frameRects[base + 1], frameRects[base + 2],
					frameRects[base + 3], x, y, anchor, frameFlips[frameId], clip);
		}
	}

	public static final void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width, int height,
			int x, int y, int anchor, int flip, int[] clip) {
		setClipRect(g, clip);
		x += alignOffsetX(width, anchor);
		y += alignOffsetY(height, anchor);
		g.clipRect(x, y, width, height);
		if ((g.getClipWidth() | g.getClipWidth()) > 0) {
			// The whole image is shifted by the source origin, so only the source region shows
			// through the clip set just above.
			// A set flip flag mirrors the region, as drawSprite does for facing 0.
			if (flip != 0) {
				g.drawRegion(image, srcX, srcY, width, height, 2, x, y, 20);
			} else {
				g.drawImage(image, x - srcX, y - srcY, 0);
			}
		}
	}

	public static final void drawSprite(Graphics g, int spriteId, int x, int y, int facing, int[] clip) {
		if (spriteId == -1) {
			return;
		}
		int count = 0;
		short frameId;
		// each part is 4 shorts: frame id, x offset, y offset, unused; a negative frame id ends the list
		for (int part = regionLinks[spriteId]; (frameId = regionExtras[(part << 2) + 0]) >= 0; ++part) {
			// The clip is reset for each part because drawRegion calls do not restore it.
			g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
			int base = frameId << 2;
			short flip = frameFlips[frameId];
			// The sprite is mirrored when the facing and the frame's own flip flag disagree. The
			// part's x offset is then negated and the anchor becomes TOP|RIGHT (24) instead of
			// TOP|LEFT (20), so the parts mirror around x.
			boolean mirrored = facing == 1 && flip == 0 || facing == 0 && flip != 0;
			g.drawRegion(loadImage(imageIndex[frameId]), frameRects[base + 0], frameRects[base + 1],
					frameRects[base + 2], frameRects[base + 3], mirrored ? 2 : 0,
					x + regionExtras[(part << 2) + 1] * (mirrored ? -1 : 1), y + regionExtras[(part << 2) + 2],
					mirrored ? 24 : 20);
		}
	}

	public static final int alignOffsetX(int width, int anchor) {
		// Bit 1 is HCENTER and bit 8 is RIGHT. For width 31, centring gives -15.
		if ((anchor & 1) == 1) {
			return -(width >>> 1);
		} else if ((anchor & 8) == 8) {
			return -width;
		} else {
			return 0;
		}
	}

	public static final int alignOffsetY(int height, int anchor) {
		// Bit 2 is VCENTER and bit 32 is BOTTOM.
		if ((anchor & 2) == 2) {
			return -(height >>> 1);
		} else if ((anchor & 32) == 32) {
			return -height;
		} else {
			return 0;
		}
	}

	public static final byte[][] loadSpriteSheet(String name, byte index, boolean withState) {
		try {
			int skipBytes = 0;
			DataInputStream in = openResource(name + ".bin");
			byte entryCount = in.readByte();

			int i;
			for (i = 0; i < index; ++i) {
				// The header is an entry count byte followed by one int size per entry. Sizes of
				// the entries before index are summed here, plus one per entry for its state byte
				// when withState is set.
				skipBytes += in.readInt() + (withState ? 1 : 0);
			}

			// skip the remaining size table entries and the data of the preceding entries
			in.skip((entryCount - index) * 4 + skipBytes);
			if (withState) {
				// The state byte is always consumed to keep the stream aligned; while the overview is shown,
				// currentFrame keeps its previous value.
				if(!overviewShown)
					currentFrame = in.readByte();
				else 
					in.readByte();
				
				frameBuffer[baseValue] = currentFrame;
			}

			// Dimension expressions are evaluated left to right, so the first short is the row
			// count and the second is the row length.
			byte[][] rows = new byte[in.readShort()][in.readShort()];

			for (i = 0; i < rows.length; ++i) {
				rows[i] = readBytes(in, rows[0].length);
			}

			// Node records are appended only the first time a given baseValue is loaded;
			// bitmapFlags marks that this has happened.
			if (withState && bitmapFlags[baseValue] == 0) {
				bitmapFlags[baseValue] = 1;
				short nodeCount = in.readShort();

				for (int n = 0; n < nodeCount; ++n) {
					nodeInfo = insertShorts(nodeInfo, readShorts(in, 4), nodeInfo.length, 0, 4);
				}
			}

			in.close();
			return rows;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static final void loadFrameData() throws Exception {
		DataInputStream in = openResource("t.bin");

		for (int set = 0; set < 3; ++set) {
			// Each of the 3 sets stores an unsigned byte count, then that many first shorts, that
			// many second shorts, and that many bytes.
			short[][] coords = new short[2][toUnsigned(in.readByte())];
			coords[0] = readShorts(in, coords[0].length);
			coords[1] = readShorts(in, coords[1].length);
			if (set == 0) {
				rowData = readBytes(in, coords[0].length);
				scrollIconIds = new byte[3];

				for (int i = 0; i < rowData.length; ++i) {
					// Values 14, 16 and 15 mark the scroll bar top, middle and bottom pieces. The
					// last match wins, and a missing piece stays at index 0.
					if (rowData[i] == 14) {
						scrollIconIds[0] = (byte) i;
					}

					if (rowData[i] == 15) {
						scrollIconIds[2] = (byte) i;
					}

					if (rowData[i] == 16) {
						scrollIconIds[1] = (byte) i;
					}
				}
			} else if (set == 1) {
				rowFlags = readBytes(in, coords[0].length);
			} else {
				rowExtra = readBytes(in, coords[0].length);
			}

			switch (set) {
			case 0:
				frames = coords;
				break;
			case 1:
				frameSet = coords;
				break;
			case 2:
				altFrames = coords;
			}
		}
		in.close();
	}

	public static final DataInputStream openResource(String name) {
		return new DataInputStream(GameMidlet.app.getClass().getResourceAsStream("/" + name));
	}

	public static final byte[] readBytes(DataInputStream in, int length) throws Exception {
		byte[] data = new byte[length];
		in.readFully(data);
		return data;
	}

	public static final short[] readShorts(DataInputStream in, int length) throws Exception {
		short[] data = new short[length];

		for (int i = 0; i < length; ++i) {
			data[i] = in.readShort();
		}

		return data;
	}

	/** Offset for alignment mode 0 (none), 1 (center) or 2 (end) of the given size. */
	public static final int alignShift(int mode, int size) {
		// A shift of 31 turns any non-negative size into 0, so mode 0 needs no branch. For size
		// 20, modes 0, 1 and 2 give 0, -10 and -20. A mode above 2 is out of range.
		return -(size >>> alignShifts[mode]);
	}

	public static final boolean rectOutside(int[] clip, int x, int y, int width, int height) {
		// Clip arrays are {left, top, right, bottom} with right and bottom exclusive, so a
		// rectangle that only touches an edge counts as outside.
		return clip[0] >= x + width || clip[1] >= y + height || clip[2] <= x || clip[3] <= y;
	}

	protected static final boolean clipFits(int[] clip) {
		int[] bounds = new int[] { Math.max(clip[0], screenRect[0]), Math.max(clip[1], screenRect[1]),
				Math.min(clip[2], screenRect[2]), Math.min(clip[3], screenRect[3]) };
		return bounds[2] > bounds[0] && bounds[3] > bounds[1];
	}

	protected static final void setClipRect(Graphics g, int[] clip) {
		// When the clip does not overlap screenRect, the Graphics clip is left unchanged.
		if (clipFits(clip)) {
			g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
		}

	}

	protected static final void clipRect(Graphics g, int[] clip) {
		if (clipFits(clip)) {
			g.clipRect(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
		}

	}

	public static final boolean clipRectPartial(Graphics g, int[] clip, int x, int y, int width, int height) {
		if (rectOutside(clip, x, y, width, height)) {
			return false;
		} else {
			// Only the left and top edges are trimmed. For example, x = 5, clip[0] = 8 and width
			// 10 give left 8 and width 7. Right and bottom keep the full size.
			int left = x > clip[0] ? x : clip[0];
			int top = y > clip[1] ? y : clip[1];
			int clippedWidth = width;
			if (x < clip[0]) {
				if (width > clip[0] - x) {
					clippedWidth = width - (clip[0] - x);
				} else {
					clippedWidth = 0;
				}
			}

			int clippedHeight = height;
			if (y < clip[1]) {
				if (height > clip[1] - y) {
					clippedHeight = height - (clip[1] - y);
				} else {
					clippedHeight = 0;
				}
			}

			g.setClip(left, top, clippedWidth, clippedHeight);
			return true;
		}
	}

	public static final int drawText(Graphics g, String text, int x, int y, int align, int[] clip) {
		int width = font.stringWidth(text);
		// A trailing newline draws nothing and returns width 0, so the caller advances only by the
		// spacing term.
		if (text.endsWith("\n")) {
			return 0;
		} else {
			byte height = lineHeight;
			g.drawString(text, x + alignShift(align & 3, width), y + alignShift(align >>> 2, height), 0);
			return width;
		}
	}

	public static final int drawIcon(Graphics g, int iconId, int x, int y, int align, int[] clip) {
		int width = getLineGap(iconId);
		if (iconId >= 0) {
			byte height = lineHeight;
			int left = x + alignShift(align & 3, width);
			int top = y + alignShift(align >>> 2, height);
			if (clipRectPartial(g, clip, left, top, width, height)) {
				// The icon is cut out of imageCache[3] directly, which must already be loaded;
				// loadImage is not called here.
				g.drawImage(imageCache[3], left - iconOffsetX[iconId], top - iconOffsetY[iconId], 20);
			}
		}

		return width;
	}

	public static final void loadLevelData() {
		try {
			DataInputStream in = openResource("d.bin");
			// Each array is preceded by its short length. Errors are swallowed, so fields read
			// before a failure keep their new values.
			levelData = readBytes(in, in.readShort());
			regionData = readBytes(in, in.readShort());
			entryData = readBytes(in, in.readShort());
			entryIndex = readShorts(in, in.readShort());
			in.close();
		} catch (Exception e) {
		}

	}

	public static final void loadStateData() {
		try {
			DataInputStream in = openResource("q.bin");
			spriteYs = readShorts(in, in.readShort());
			spriteXs = readShorts(in, in.readShort());
			nodeInfo = readShorts(in, in.readShort());
			in.close();
		} catch (Exception e) {
		}

	}

	public static final int getLineGap(int index) {
		return index < 0 ? defaultGap : lineGaps[index];
	}

	
	public static final int getTextWidthAt(int textId) {
		// textOffsets has one more entry than there are texts, giving each text's end.
		return measureText(textData, textOffsets[textId], textOffsets[textId + 1]);
	}

	public static final int measureText(String text, int start, int end) {
		int width = 0;
		// An empty or reversed range measures 0.
		if (start < end) {
			width = font.stringWidth(text.substring(start, end));
		}

		return width;
	}

	public static final int getLineHeight() {
		return lineHeight;
	}

	public static final void drawTextById(Graphics g, int textId, int x, int y, int align, int[] clip) {
		if (textId != -1) {
			drawStyledText(g, textData, textOffsets[textId], textOffsets[textId + 1], x, y, align, clip);
		}

	}

	public static final void drawStyledText(Graphics g, String text, int start, int end, int x, int y, int align, int[] clip) {
		setClipRect(g, clip);
		g.setColor(0xFFFFFFFF);
		if ((align & 3) != 0) {
			x += alignShift(align & 3, measureText(text, start, end));
		}

		if (align >>> 2 != 0) {
			y += alignShift(align >>> 2, lineHeight);
		}

		// characters are drawn one by one so the spacing between them can be tightened
		for (int i = start; i < end; ++i) {
			// Each character advances by its width plus 1 - charSpacing.
			x += 1 - charSpacing + drawText(g, text.substring(i, i + 1), x, y, 0, clip);
		}

	}

	public static final short drawScrollList(Graphics g, String text, short[] lineStarts, short scroll, int[] rect, int align, boolean showBar) {
		if (lineStarts == null || text == null) {
			return scroll;
		}

		// lineStarts ends with the text end position, so it holds one more entry than there are
		// lines.
		int visibleLines = (rect[3] - rect[1]) / getLineHeight() - 1;
		int topPadding = 2;
		if (visibleLines >= lineStarts.length - 1) {
			// When every line fits, the block is centred vertically and scrolling is reset below.
			topPadding = (rect[3] - rect[1] - (lineStarts.length - 1) * getLineHeight()) / 2;
		}

		short step;
		// 50 and 56 are the '2' and '8' number keys; -1 and -2 are the directional codes.
		// Scrolling moves one line, or a whole page on the help screen.
		if (pendingKey != 50 && pendingKey != -1) {
			if ((pendingKey == -2 || pendingKey == 56) && scroll <= lineStarts.length - 2 - visibleLines) {
				step = (short) (screenState == STATE_HELP ? visibleLines : 1);
				scroll += step;
			}
		} else if (scroll - 1 >= 0) {
			step = (short) (screenState == STATE_HELP ? visibleLines : 1);
			scroll -= step;
		}

		if (scroll < 0) {
			scroll = 0;
		}

		if (visibleLines >= lineStarts.length - 1) {
			scroll = 0;
			visibleLines = lineStarts.length - 1;
		} else if (showBar) {
			// Example: cellHeight 8, boundsData[1] 2, boundsData[3] 12 and 20 lines give a 72
			// pixel track. Scroll 5 then puts barY at 24 + 18 = 42, and 6 visible lines give
			// barHeight 72 * 6 / 20 + 1 = 22.
			int barY = (boundsData[1] + 1) * cellHeight + scroll
					* ((boundsData[3] - boundsData[1] - 1) * cellHeight) / (lineStarts.length - 1);
			int barHeight = (boundsData[3] - boundsData[1] - 1) * cellHeight * visibleLines
					/ (lineStarts.length - 1) + 1;
			if (barY > boundsData[3] * cellHeight - barHeight) {
				barY = boundsData[3] * cellHeight - barHeight;
			}

			drawScrollBar(g, marginX + barY, barHeight, marginY + boundsData[0] * cellWidth);
		}

		for (int line = scroll; line <= scroll + visibleLines - 1; ++line) {
			if (line + 1 < lineStarts.length) {
				if (align == 0) {
					drawStyledText(g, text, lineStarts[line], lineStarts[line + 1], rect[0] + cellWidth,
							rect[1] + cellHeight + getLineHeight() * (line - scroll), align, rect);
				} else if (align != 2) {
					drawStyledText(g, text, lineStarts[line], lineStarts[line + 1], (rect[2] + cellWidth + rect[0]) / 2,
							topPadding + rect[1] + cellHeight + getLineHeight() * (line - scroll), align, rect);
				} else {
					drawStyledText(g, text, lineStarts[line], lineStarts[line + 1], rect[2],
							rect[1] + cellHeight + getLineHeight() * (line - scroll), align, rect);
				}
			}
		}

		return scroll;
	}

	public static void drawScrollBar(Graphics g, int y, int height, int x) {
		if (height > cellHeight << 1) {
			drawSprite(g, (short) scrollIconIds[0], (short) 4, x, y);

			int startY = y;
			// Middle pieces are added one cell at a time while room for the bottom cap remains.
			while (y + (cellHeight << 1) < startY + height) {
				y += cellHeight;
				drawSprite(g, (short) scrollIconIds[1], (short) 4, x, y);
			}

			drawSprite(g, (short) scrollIconIds[2], (short) 4, x, startY + height - cellHeight - 1);
		} else {
			// too short for a middle part: draw the upper half of the top cap and the lower half of the bottom cap
			g.setClip(x, y, cellWidth, height / 2);
			g.drawImage(loadImage(4), x - getFirstCoord(scrollIconIds[0], shadowFrames),
					y - getSecondCoord(scrollIconIds[0], shadowFrames), 0);
			g.setClip(x, y + height / 2, cellWidth, height / 2);
			g.drawImage(loadImage(4), x - getFirstCoord(scrollIconIds[2], shadowFrames),
					y + height - cellHeight - getSecondCoord(scrollIconIds[2], shadowFrames), 0);
		}

	}

	public static final short[] wrapTextById(int textId, int maxWidth) {
		if (textId == -1) {
			return null;
		} else {
			short start = textOffsets[textId];
			return wrapLines(substringRange(textData, start, 1, textOffsets[textId + 1] - start), start, maxWidth);
		}
	}

	/**
	 * Splits the text into lines no wider than maxWidth - 48 and returns the
	 * line start positions shifted by offset, followed by the end position.
	 */
	public static final short[] wrapLines(String text, int offset, int maxWidth) {
		// A fixed margin of 48 is reserved; maxWidth of exactly 48 returns null.
		maxWidth -= 48;
		short[] result = null;
		short[] breaks;
		short count = 0;
		if (text != null && maxWidth != 0) {
			// The capacity is 100 breaks; longer text throws an index error.
			breaks = new short[100];
			short lineStart = 0;
			short lastBreak = 0;

			short pos;
			for (pos = 0; pos < text.length(); ++pos) {
				if (text.substring(pos, pos + 1).equals("\n")) {
					if (measureText(text, lineStart, pos) > maxWidth) {
						breaks[count++] = lineStart;
						// A newline-ended line that is too wide is split once at its last space.
						breaks[count++] = (short) (lastBreak + 1);
					} else {
						breaks[count++] = lineStart;
					}

					lineStart = (short) (pos + 1);
					lastBreak = (short) (pos + 1);
				} else if (text.substring(pos, pos + 1).equals(" ")) {
					if (measureText(text, lineStart, pos) > maxWidth) {
						breaks[count++] = lineStart;
						lineStart = (short) (lastBreak + 1);
					}

					lastBreak = pos;
				} else if (measureText(text, lineStart, pos) > maxWidth) {
					breaks[count++] = lineStart;
					lineStart = (short) (pos + 1);
					lastBreak = pos;
				}
			}

			if (measureText(text, lineStart, pos) > maxWidth) {
				breaks[count++] = lineStart;
				breaks[count++] = (short) (lastBreak + 1);
			} else {
				breaks[count++] = lineStart;
			}

			result = new short[count + 1];

			for (byte i = 0; i < count; ++i) {
				result[i] = (short) (breaks[i] + offset);
			}

			// Offsets are added so the result indexes textData directly; the last entry is the end
			// position.
			result[count] = (short) (text.length() + offset);
		}

		return result;
	}



	public static int indexOfShort(short value, short[] values) {
		for (int i = 0; i <= values.length - 1; ++i) {
			// Returns the first match, or -1 when there is none.
			if (value == values[i]) {
				return i;
			}
		}

		return -1;
	}

	public static final void tick() {
				
				
				if ((screenState == 0 
						||screenState == 14 ) 
						&& nextState !=7) {
					runScript();
				}
				
				if (screenState == 0 && brightness >= experience && scrollY2 == 0 && nextState == -100 && lastSelection == -1) {
						requestScreen(318,(short) 23,(byte) 2);
					}
				
				// This runs after both possible requests above, so they take effect in the same
				// tick.
				applyState();
		
			// Input handling is skipped entirely while autoSolve is on.
			if (! autoSolve) {
								
				if (screenState == 0) {
					
					if (! flagLoaded && ! pathDone) {
						handleKeyRepeat();
					}
		
					applyScroll();
					updateViewport();
				}
				
				if (screenState == 6) {
					handleKeyRepeat();
					advanceTurn();
					handleSelection();
				}
			}
	}

  private static final int FRAME_RESULT = 227;
  public static int pendingCount = 0;
  private static boolean skipFlag = false;
  /**
   * Slots are indexed by baseValue, as are frameBuffer and bitmapFlags, which limits map ids to
   * 0..20.
   */
  public static byte[][][] gridCache = new byte[21][][];
  /**
   * Indexed by screen state. Each value minus 1 selects a levelLayers slot, and also a sheet and
   * variant by division and remainder by 7.
   */
  public static byte[] layerIndex = {
    0, 1, 6, 5, 9, 7, 16, 14, 4, 3, 2, 15, 4, 13, 11, 12, 
    10, 8, 6, 13, 13, 3, 17, 19, 20, 20 };
  public static int requestedId = -1;
  public static int firstUnitIndex = 51;
  static int savedBlink = 0;
  static int savedMenuIndex = 0;
  static short textId = -1;
  static short[] nodeIds = null;
  static short[] nodeArgs = null;
  static short hitTotal = 0;
  static int hitDelay = 0;
  static boolean modeFlagA = false;
  static boolean modeFlagB = false;
  public static int pauseCount = 0;
  public static int textRowId = -1;
  static int listOffset = 0;
  static int listIndex = 0;
  static short tileIndex2;
  static short clickCount = 0;
  private static short textId2;

private static void runScript() {
    // opcode 13 chains several commands, run one per call
    if (scrollY2 != 0) {
        lastSelection = toUnsigned(spriteXs[scrollX2 + 2 + cursorIndex]);
        cursorIndex++;
        if (cursorIndex >= scrollY2) {
            scrollY2 = 0;
            scrollX2 = 0;
            cursorIndex = 0;
        }
    }

    if (lastSelection == -1) {
        return;
    }

    nextState = 0;
    flagLoaded = false;

    short fo = spriteYs[toUnsigned(lastSelection)];

    // This is cleared before dispatch so that a case can set it again to queue a follow-up
    // command. That command runs on the next call, not in this one.
    lastSelection = -1;

    if (fo != -1 && spriteXs[fo] == 13) {
        scrollX2 = fo;

        scrollY2 = spriteXs[fo + 1];

        // Entry 0 of the chain runs right away, so the counter starts at 1.
        fo = spriteYs[toUnsigned(spriteXs[scrollX2 + 2])];

        cursorIndex = 1;
    }

    switch (spriteXs[fo]) {

        case 11:
            itemCounts[spriteXs[fo + 1]] = 2;

            // Integer maths, with the multiplication done first. Index 3 gives 40 * 5 / 2 = 100.
            brightness += 40 * (2 + spriteXs[fo + 1]) / 2;
            break;

        case 10:
            itemCounts[spriteXs[fo + 1]] = 1;
            break;

        case 4:
            if (spriteXs[fo + 1] > 0) {
                short v = toUnsigned(spriteXs[fo + 1]);
                
                // Positive arguments above 50 raise maxHealth by ten times their value. Smaller
                // ones add to bonus.
                if (v > 50)
                    maxHealth = maxHealth + v * 10;
                else {
                    bonus += v;
                }

                refreshObject(mode);
            } else {

                // Negative arguments pick a scripted exchange. Most remove a required entry, mark
                // itemCounts with 2 and queue a success text id, or queue a failure text id when
                // the entry is absent.
                switch (-spriteXs[fo + 1]) {
                    case 7:
                        if (findIndex(11, 1) == -1) {

                            lastSelection = 287;
                            break;
                        }

                        removeEntry(11, 1);

                        itemCounts[6] = 2;

                        brightness += 50;

                        setLayerFlags(34, (short) 213);

                        lastSelection = 213;
                        break;

                    case 5:
                        if (findIndex(19, 1) == -1) {

                            lastSelection = 285;
                            break;
                        }

                        removeEntry(19, 1);

                        itemCounts[4] = 2;

                        brightness += 50;

                        tryPlaceUnits((short) 0, (short) 20, 1);

                        refreshObject(30);

                        lastSelection = 286;
                        break;

                    case 3:
                        if (itemCounts[2] == 2) {

                            lastSelection = 284;
                            break;
                        }

                        if (findIndex(16, 1) == -1) {

                            lastSelection = 282;
                            break;
                        }

                        removeEntry(16, 1);

                        itemCounts[2] = 2;

                        brightness += 50;

                        tryPlaceUnits((short) 0, (short) 14, 2);

                        lastSelection = 283;
                        break;

                    case 6:
                        if (findIndex(26, 1) == -1) {

                            lastSelection = 278;
                            break;
                        }

                        removeEntry(26, 1);

                        itemCounts[5] = 2;

                        brightness += 50;

                        tryPlaceUnits((short) 0, (short) 23, 2);

                        refreshObject(32);

                        lastSelection = 277;
                        break;

                    case 11:
                        if (findIndex(20, 1) == -1) {

                            lastSelection = 293;
                            break;
                        }

                        removeEntry(20, 1);

                        setLayerFlags(25, (short) 300);

                        setLayerFlags(23, (short) 187);

                        lastSelection = 294;
                        break;

                    case 8:
                        if (findIndex(31, 1) == -1 || entryData[findIndex(31, 1) + 1] < 5) {

                            lastSelection = 259;
                        } else {

                            removeEntry(29, 1);

                            removeEntry(31, 1);

                            lastSelection = 260;
                        }

                        break;

                    case 9:
                        if (findIndex(31, 1) == -1 || entryData[findIndex(31, 1) + 1] < 5) {

                            lastSelection = 263;
                        } else {

                            removeEntry(29, 1);

                            removeEntry(31, 1);

                            brightness += 50;

                            lastSelection = 264;
                        }

                        break;

                    case 12:
                        if (findIndex(30, 1) == -1) {
                            tryPlaceUnits((short) 0, (short) 28, 1);

                            if (findIndex(30, 1) != -1) {
                                for (int i = 0; i < entryValue(0); i++) {
                                    if (entryData[i * 2] == 6) {
                                        entryData[i * 2] = 10;
                                    }
                                }
                            }
                            lastSelection = 267;
                            break;
                        }

                        lastSelection = 268;
                        break;

                    case 4:

                        if (itemCounts[3] != 2) {

                            requestScreen(157, (short) 0, (byte) 2);

                            tryPlaceUnits((short) 0, (short) 15, 1);

                            itemCounts[3] = 2;

                            brightness += 50;

                            refreshObject(23);

                            if (itemCounts[4] == 1) {

                                refreshObject(31);

                                lastSelection = 185;
                            }
                        }

                        break;

                    case 10:
                        for (int i = 0; i < entryValue(0); i++) {
                            byte p = entryData[entryId(0) + i * 2 + 1];

                            // Each value drops to two thirds, rounded down, but never below 1. For
                            // example, 9 becomes 6, 2 becomes 1 and 1 stays 1.
                            entryData[entryId(0) + i * 2 + 1] = (byte) ((p == 1) ? 1 : p * 2 / 3);
                        }

                        break;

                    case 1:
                        if (itemCounts[0] == 2) {

                            lastSelection = 281;
                            break;
                        }

                        if (findIndex(12, 1) == -1) {

                            lastSelection = 279;
                            break;
                        }

                        removeEntry(12, 1);

                        tryPlaceUnits((short) 0, (short) 9, 1);

                        itemCounts[0] = 2;

                        brightness += 40;

                        lastSelection = 280;
                        break;
                }
            }
            break;

        case 8: {
            int y8 = spriteXs[fo + 1] >> 2;
            int z8 = spriteXs[fo + 1] & 3;

            // The argument packs a unit id in the high bits and a count in the low 2 bits. A
            // negative byte shifts to a negative id, and adding 0x40 folds it back into 0..63. For
            // example, -3 gives id 63 and count 1.
            if (!tryPlaceUnits((short) 0, (short) (y8 + ((y8 < 0) ? 0x40 : 0x0)), z8)
                    && mode >= firstUnitIndex) {

                if (currentLevel != 0)
                    selectNext();

                requestScreen(313, (short) 0, (byte) 2);
            } else {

                refreshObject(mode);

                if (z8 == 1)
                    requestScreen(322, (short) 0, (byte) 2);
            }

            if (findIndex(30, 1) != -1) {
                for (int i = 0; i < entryValue(0); i++) {
                    if (entryData[i * 2] == 6) {
                        entryData[i * 2] = 10;
                    }
                }
            }

            break;
        }

        case 7:
            selectedCount = (short) (spriteXs[fo + 1] & 0x3);
            tileIndex2 = (short) (spriteXs[fo + 1] >> 2);

            // entryIndex holds [start, count] pairs, and each entry takes two bytes. So count * 2
            // bytes are copied from start.
            selectedStats = new byte[entryIndex[(0 + selectedCount) * 2 + 1] * 2];

            System.arraycopy(entryData, entryIndex[(0 + selectedCount) * 2], selectedStats, 0, selectedStats.length);

            tileIndex2 = (short) (tileIndex2 + ((tileIndex2 < 0) ? 0x40 : 0x0));

            selectedStatsAlt = new byte[entryIndex[tileIndex2 * 2 + 1] * 2];

            System.arraycopy(entryData, entryIndex[tileIndex2 * 2] + ((entryIndex[tileIndex2 * 2] < 0) ? 256 : 0), selectedStatsAlt, 0,
                    selectedStatsAlt.length);

            nextState = 3;
            break;

        case 14:
            removeEntry(spriteXs[fo + 1], 1);
            break;

        case 2:
            actionTaken = false;
            skipFlag = false;
            wrapped = true;
            dirty = false;
            skipNode = -1;
            lastAttacker = -1;

            startNode = currentLevel;

            initLevel((currentLevel != 0 && screenState != 14) ? 1 : 0, nodeInfo[mode * 4] >> 1 & 0xF, (nodeInfo[mode * 4] >> 5 & 0x7) + randomBelow(attackSkill + defenseTotal() + 1), (nodeInfo[mode * 4] >> 8) + randomBelow(baseValue * 2) - randomBelow(5));

            sortByLookup();

            if (currentLevel != 0 && screenState != 14) {

                currentLevel = mode;

                selectedIndex2 = entryValue(0);
            } else {

                currentLevel = 0;

                selectedIndex2 = 0;
            }

            cursorCol = 0;
            cursorRow = 0;

            SoundPlayer.playEffect(5);

            nextState = 6;
            break;

        case 3:
            if (spriteXs[fo + 2] == -1) {

                nodeInfo[mode * 4 + 2] = (short) (nodeInfo[mode * 4 + 2] & 0x1F | spriteXs[fo + 1] << 5);

                break;
            }

            nodeInfo[spriteXs[fo + 2] * 4 + 2] = (short) (nodeInfo[spriteXs[fo + 2] * 4 + 2] & 0x1F | spriteXs[fo + 1] << 5);
            break;

        case 9:
            refreshObject((spriteXs[fo + 1] == -1) ? mode : spriteXs[fo + 1]);

            break;

        case 5: {
            short index = spriteXs[fo + 1];
            short type = spriteXs[fo + 2];
            short x8 = spriteXs[fo + 3];
            short y8 = spriteXs[fo + 4];

            // Packs x into bits 0-4, y into bits 5-9 and type into bits 10 and up. x and y must
            // stay within 0..31 or they spill into the next field.
            nodeInfo[index * 4 + 1] = (short) (x8 | y8 << 5 | type << 10);

            // Node 0 moves the cursor in pixels and queues a switch to map `type` through
            // pendingMap. applyState carries out that switch.
            if (index == 0) {
                cursorX = (short) (x8 * cellWidth);
                cursorY = (short) (y8 * cellHeight);

                pathDone = true;

                pendingMap = (byte) spriteXs[fo + 2];

                break;
            }

            // An object whose type differs from the current map no longer belongs to it, so the
            // unit list is rebuilt.
            if (type != baseValue) {
                collectPlayerUnits();

                if (currentLevel != 0)
                    selectNext();
            }

            break;
        }

        case 6:
            textId = spriteXs[fo + 2];
            textRowId = spriteXs[fo + 1];

            if (textRowId == -1)
                textRowId = (baseValue < 2) ? 264 : 265;

            short count = spriteXs[fo + 3];

            nodeIds = new short[count];

            nodeArgs = new short[count];

            for (int i = 0; i < count; i++) {
                if (spriteXs[fo + 4 + i * 2] != -1) {
                    nodeIds[i] = toUnsigned(spriteXs[fo + 4 + i * 2]);

                } else {
                    nodeIds[i] = -1;
                }

                nodeArgs[i] = toUnsigned(spriteXs[fo + 4 + i * 2 + 1]);
            }

            if (textId != -1) {
                labelWidths = wrapTextById(textId, 216);
            } else {
                labelWidths = null;
            }

            // nodeIds[0] is read unchecked, so a command 6 needs a count of at least 1. Ids of -1
            // stay -1 and are not mapped to 255.
            if (nodeIds[0] != -1) {
                altLabelWidths = wrapTextById(nodeIds[0], 216);
            } else {
                altLabelWidths = null;
            }

            tabIndex = 0;

            nextState = 14;
            break;

        case 12:
            requestScreen(toUnsigned(spriteXs[fo + 1]), (short) 0, (byte) 2);
            break;
    }
}

/**
 * Turns a signed byte value back into 0..255: -1 becomes 255 and -56 becomes 200. Values 0..127
 * are unchanged.
 */
public static final short toUnsigned(int v) {
    return (short) (v + ((v >= 0) ? 0 : 256));
}

public static final void requestScreen(int id, short returnState, byte sound) {
    if (id != -1) {
        requestedId = id;
        useAltLabel = false;
        nextState = 7;
        bossKind = returnState;
        if (sound != -1) {
            SoundPlayer.playEffect(sound);
        }
    }
}

public static final void requestText(String text, short returnState, byte sound) {
    labelWidths = wrapLines(text, 0, 160);
    useAltLabel = true;
    nextState = 7;
    bossKind = returnState;
    if (sound != -1) {
        SoundPlayer.playEffect(sound);
    }
}

public static final void setLayerFlags(int index, short flags) {
    // Keeps the low 5 bits and puts flags in bits 5-15. For example, 213 << 5 = 6816 still fits in
    // a short.
    nodeInfo[index * 4 + 2] = (short) (nodeInfo[index * 4 + 2] & 0x1F | flags << 5);
}

public static final void refreshObject(int index) {
    int p = (nodeInfo[index * 4 + 1] >> 10);
    // The type field is bits 10-15. For index below 44 it is always set to 31. Otherwise a
    // positive type is stored as its negative, and zero or a negative type becomes 31. For
    // example, 5 becomes -5, and a second call makes it 31.
    nodeInfo[index * 4 + 1] = (short) (nodeInfo[index * 4 + 1] & 0x3FF | ((index < 44) ? 31 : ((p > 0) ? (-p) : 31)) << 10);
    collectPlayerUnits();
    if (currentLevel != 0)
        selectNext();
}

private static void applyState() {
    // A pending map change is applied here. Crossing the baseValue 2 boundary switches tile
    // families, so the panel slots reset. screenState -1 makes the next transition run bringWaitingUnits
    // and reload the tiles.
    if (pendingMap != -100) {
        if ((baseValue < 2 && pendingMap >= 2) || (baseValue >= 2 && pendingMap < 2)) {
            setPanelSlots(0);
        }

        baseValue = pendingMap;
        screenState = -1;
        nextState = -100;
        pendingMap = -100;

        for (int i = 0; i < iconImages.length; i++)
            iconImages[i] = null;
    }

    if (nextState == -100) {
        return;
    }

    for (int i = 0; i < iconImages.length; i++) {
        iconImages[i] = null;
    }

    // For these text and overlay states the switch takes two calls. The first call only asks for a
    // redraw and returns with nextState still pending, so one more frame is drawn before the
    // screen changes. The second call clears autoSolve and carries out the switch.
    if (!autoSolve && (nextState == 15 || nextState == 20 || nextState == 19 || nextState == 13 || nextState == 7 || nextState == 11 || nextState == 22)) {
        needsRedraw = true;

        autoSolve = true;
        return;
    }

    autoSolve = false;

    // Saves the cursor and scroll of the screen being left. The screen 6 and screen 1 cases below
    // restore them.
    switch (screenState) {

        case 0:
            cellCol = cursorCol;
            cellRow = cursorRow;

            savedScrollX = scrollX;
            savedScrollY = scrollY;
            break;

        case -1:
            bringWaitingUnits();
            break;

        case 6:
            stepIndex = cursorCol;
            stepCount = cursorRow;
            break;

        case 1:
            savedBlink = cursorBlink;
            savedMenuIndex = menuIndex;
            break;
    }

    scrollX = 0;
    scrollY = 0;

    marginX = 0;
    marginY = 0;

    needsRedraw = true;

    screenRect = SCREEN_RECT;

    animState = new short[100];

    textScroll = 0;

    // Map screens drop the text and list buffers and reserve a 16 px top strip. The rectangle
    // starts at y 16 and is 304 high, filling the 320 px screen.
    if (nextState == 0 || nextState == 6) {
        labelWidths = null;

        altLabelWidths = null;
        altLabel = null;

        exitList = null;
        listData2 = null;
        keyList = null;
        boundsData = null;
        optionData = null;

        setPanelSlots(1);

        flagLoaded = false;
        pathBuffer = null;

        marginX = 16;
        screenRect = new int[] { 0, marginX, 240, 304 };
    } else {
        setPanelSlots(0);
    }

    // Tiles reload only on a real state change.
    if (screenState != nextState) {
        loadStateTiles(nextState);
    }

    switch (nextState) {

        case 0:
            collectPlayerUnits();
            resetBoard();

            if (currentLevel == 0 && lastSelectedRow != -1 && lastSelectedCol != -1) {
                pathDirty = true;

                pathBuffer = findPath(baseGrid, gridState, nodeColumn((short) 0), nodeRow((short) 0), lastSelectedRow, lastSelectedCol);

                if (pathBuffer == null) {
                    lastSelectedRow = -1;
                    lastSelectedCol = -1;
                }
            }
            break;

        case 14:
            setPanelSlots(0);

            listDirty = true;
            detailDirty = false;

            detailScroll = 0;
            listScroll = 0;
            detailMode = 0;
            break;

        case 1:
            if (menuVariant == 0)
                menuVariant = (byte) (recordExists("G") ? 1 : 0);
                
            cursorBlink = savedBlink;

            cursorCol = getEntryX2(listData2, cursorBlink);
            cursorRow = getEntryY2(listData2, cursorBlink);

            pathBuffer = null;
            break;

        case 2:
        case 18:
            pendingAction2 = -1;
            frameCounter = 0;
            break;

        case 11:
        case 22:
        case 7:
            if (!useAltLabel && requestedId != -1) {
                // Text i spans textOffsets[i] to textOffsets[i + 1], so the table needs an entry
                // past the last id.
                labelWidths = wrapLines(substringRange(textData, textOffsets[requestedId], 1, textOffsets[requestedId + 1] - textOffsets[requestedId]), textOffsets[requestedId], 184);

                requestedId = -1;
            }

            if (nextState == 7) {
                // Text longer than five lines is moved to scrolling state 11.
                if (labelWidths.length > 5) {
                    nextState = 11;

                    loadStateTiles(nextState);
                }
            }

            textScroll = 0;
            cursorBlink = 0;

            marginY = 16;
            // With 20 rows of 8 px this gives (320 - 160) / 2 = 80.
            marginX = (320 - mapRows * cellHeight) / 2;
            break;

        case 9:
            labelWidths = wrapTextById(414, 216);
            break;

        case 8:
            labelWidths = wrapTextById(412, 216);
            break;

        case 21:
            altLabel = "";

            for (int i = 0; i < itemCounts.length; i++) {

                if (itemCounts[i] != 0) {
                    String s = substringRange(textData, textOffsets[324 + i], 1, textOffsets[324 + i + 1] - textOffsets[324 + i]);

                    altLabel = concatStrings(altLabel, "\n", altLabel.length(), 0, 2);
                    altLabel = concatStrings(altLabel, s, altLabel.length(), 0, s.length());
                }
            }

            altLabelWidths = wrapLines(altLabel, 0, 216);
            break;

        case 17:
            labelWidths = wrapTextById(411, 216);
            break;

        case 15:
        case 19:
            cursorBlink = 0;

            // Keeps two spare rows. For example, 10 rows of 8 px gives 320 - 96 = 224.
            marginX = 320 - (mapRows + 2) * cellHeight;
            break;

        case 20:
        case 13:
            marginY = 240 - 8 * mapColumns;
            cursorBlink = 0;

            marginX = 320 - (mapRows + 2) * cellHeight;
            break;

        case 3:
            // Coming back from screen 5 or 16 keeps the counters, so progress resumes.
            if (screenState != 5 && screenState != 16) {

                frameCounter = 0;
                pendingCount = 0;
            }

            cursorCol = getEntryX2(keyList, slotColumn + 8 * slotRow);
            cursorRow = getEntryY2(keyList, slotColumn + 8 * slotRow);
            break;

        case 10:
            pathDone = false;

            cursorCol = getEntryX2(keyList, menuSelection);
            cursorRow = getEntryY2(keyList, menuSelection);
            break;

        case 16:
            labelWidths = wrapTextById(textId2, 216);

            textScroll = 0;
            break;

        case 5:
            cursorStep = 0;
            clickCount = 0;
            blinkState = 0;
            pathDone = false;
            break;

        case 6:
            pathDone = false;

            hoverNode = 100;

            scrollX3 = (short) cellX(unitPositions[selectedIndex2 * 2], unitPositions[selectedIndex2 * 2 + 1]);
            scrollY3 = (short) cellY(unitPositions[selectedIndex2 * 2 + 1]);

            // A saved position of (0, 0) is treated as none saved, so the cursor goes to the
            // selected unit.
            if (stepIndex == 0 && stepCount == 0) {
                cursorCol = unitPositions[selectedIndex2 * 2];
                cursorRow = unitPositions[selectedIndex2 * 2 + 1];
            } else {
                cursorCol = stepIndex;
                cursorRow = stepCount;
            }

            highlightReachable();

            combatFlag = 0;
            holdNode = -1;

            dirty2 = true;

            break;

        case 4:
        case 23:
            animState[0] = 1;

            lastActionTime = 0L;
            cursorBlink = 0;
            break;
    }

    // screenState is set only after setup, so the cases above can still test the screen being
    // left.
    screenState = nextState;
    nextState = -100;

    drawEntities();
}

public static void loadStateTiles(short state) {
    if (state == 0) {
        // baseValue 12 loads sheet "1" with variant 1.
        loadTileSet(state, "" + baseValue / 11, (byte) (baseValue % 11));
    } else {
        // For state 2, layerIndex gives 6, which loads sheet "i0" with variant 5. The state must
        // be below 26, the length of layerIndex.
        loadTileSet(state, "i" + (((layerIndex[state] - 1) / 7)), (byte) ((state == 6 && baseValue >= 2) ? 3 : (layerIndex[state] - 1) % 7));
        if (state != 6)
            scanMapTiles(baseGrid);
    }
}

public static void loadTileSet(short set, String name, byte variant) {
    // Map states 0 and 6 use 16 px cells, and all others use 8 px cells.
    if (set == 0 || set == 6) {
        cellWidth = 16;
        cellHeight = 16;

        if (baseValue < 2) {
            tileSet = 5;
            shadowFrames = frameSet;
            colorIndex = rowFlags;
        } else {
            tileSet = 6;
            shadowFrames = altFrames;
            colorIndex = rowExtra;
        }
    } else {
        cellWidth = 8;
        cellHeight = 8;

        tileSet = 4;
        shadowFrames = frames;
        colorIndex = rowData;
    }

    // State 0 reuses the cached grid only when bitmapFlags is set for that map. State 1 with
    // menuVariant uses layer 20, or layer 21 when menuVariant is 2.
    baseGrid = (set == 0) ? ((gridCache[baseValue] != null && bitmapFlags[baseValue] != 0) ? gridCache[baseValue] : loadSpriteSheet(name, variant, true)) : levelLayers[(set == 6 && baseValue >= 2) ? 17 : ((set == 1 && menuVariant != 0) ? ((menuVariant == 2) ? 21 : 20) : (layerIndex[set] - 1))];

    if (set == 0) {

        gridCache[baseValue] = baseGrid;

        currentFrame = frameBuffer[baseValue];
    }

    // When the grid is null, the previous map sizes stay in place.
    if (baseGrid == null)
        return;

    mapColumns = (short) baseGrid.length;
    mapRows = (short) baseGrid[0].length;

    // This is the largest scroll. For example, 30 columns of 16 px gives 480 - 240 = 240. One cell
    // row is held back vertically.
    mapStartX = mapColumns * cellWidth - 240;
    mapStartY = mapRows * cellHeight - (320 - cellHeight);

    // Visible cells plus two for partial tiles: 16 columns or 20 rows at 16 px, clamped to the map
    // size.
    mapCols = 239 / cellWidth + 2;
    mapRows2 = (320 - cellHeight - 1) / cellHeight + 2;

    if (mapColumns < mapCols)
        mapCols = mapColumns;

    if (mapRows < mapRows2)
        mapRows2 = mapRows;
}

   
   // ====== SABİTLER ======
   
   private static final int STATE_BATTLE = 6;
   private static final int SPRITE_122 = 122;
   private static final int SPRITE_123 = 123;
   private static final int SPRITE_158 = 158;
   private static final int SPRITE_228 = 228;
   private static final int SPRITE_230 = 230;
   public static final int SPRITE_111 = 111;
   public static final int SPRITE_225 = 225;
   public static final int SPRITE_226 = 226;
   
   // İşaretler çizilsin mi?
   public static boolean showBattleGrid = true;
   
   
   // ==== METOD =========
   
   /**
    * Scroll değiştiğinde yeni görünen sütunu/satırı
    * halka tampona çizer.
    */
   private static final void updateViewport() {

      // Ring buffer: slot i holds map column columnIndex[i], and columnCursor is the slot of the
      // leftmost column. Only one column and one row are redrawn per call, however far scrollX or
      // scrollY moved.
      int column = scrollX / cellWidth;
      int row = scrollY / cellHeight;
      if(column != cachedColumn) {
         int mapColumn;
         int slot;
         if(column < cachedColumn) {
            // Moving left, the slot before columnCursor becomes the new leftmost and gets map
            // column column. It wraps from 0 to mapCols - 1.
            --columnCursor;
            if(columnCursor < 0) {
               columnCursor = mapCols - 1;
            }

            mapColumn = column;
            slot = columnCursor;
         } else {
            // Moving right, the old leftmost slot leaves the view and is reused for the new
            // rightmost map column. With mapCols = 239 / 8 + 3 = 32, going from column 5 to 6
            // draws map column 6 + 31 = 37 into that slot.
            slot = columnCursor;
            ++columnCursor;
            if(columnCursor >= mapCols) {
               columnCursor = 0;
            }

            mapColumn = column + mapCols - 1;
         }

         columnIndex[slot] = mapColumn;

         // This uses rowIndex before any row change. The row pass below then draws every column
         // with the updated columnIndex, so the column step must run first.
         for(int i = 0; i < mapRows2; ++i) {
            drawTile(backGraphics, baseGrid, tileSet, slot * cellWidth, i * cellHeight, mapColumn, rowIndex[i]);
         }
      }

      if(row != cachedRow) {
         int mapRow;
         int slot;
         if(row < cachedRow) {
            --mapTileY;
            if(mapTileY < 0) {
               mapTileY = mapRows2 - 1;
            }

            mapRow = row;
            slot = mapTileY;
         } else {
            slot = mapTileY;
            ++mapTileY;
            if(mapTileY >= mapRows2) {
               mapTileY = 0;
            }

            mapRow = row + mapRows2 - 1;
         }

         rowIndex[slot] = mapRow;

         for(int i = 0; i < mapCols; ++i) {
            drawTile(backGraphics, baseGrid, tileSet, i * cellWidth, slot * cellHeight, columnIndex[i], mapRow);
         }
      }

      // Stored only after both passes, so the next call compares against what the buffer now
      // holds.
      cachedColumn = column;
      cachedRow = row;
   }

   // ====== ÇİZİM — EKRANI BOYAMA METODLARI ======
   
   private static final void drawEntities() {

      drawAllTiles(new short[]{0, 0, (short)(mapCols - 1), (short)(mapRows2 - 1)});
      // Battle screen. A bonus slot at (0, 0) counts as empty and is not drawn.
      if(screenState == 6) {
         for(int i = 0; i < bonusSlots.length / 2; ++i) {
            if(bonusSlots[i * 2] > 0 || bonusSlots[i * 2 + 1] > 0) {
               drawIcon(backGraphics, baseValue < 2?136:137, cellX(bonusSlots[i * 2], bonusSlots[i * 2 + 1]) + 14, cellY((int)bonusSlots[i * 2 + 1]) + 30 - 5, 0, SCREEN_RECT);
            }
         }

         if(showBattleGrid) {
            for(byte column = 0; column < gridState.length; ++column) {
               for(byte row = 0; row < gridState[0].length; ++row) {
                  // -100 means no marker.
                  if(gridState[column][row] != -100) {
                     drawMarker(backGraphics, column, row, 0, 0, 0);
                  }
               }
            }
         }
      }
   }

   /**
    * Resets the ring buffer so slot i holds column cachedColumn + i and row cachedRow + i, with
    * both cursors at 0. The mapping is rebuilt for every slot, but only slots inside area are
    * redrawn. Area is inclusive [column1, row1, column2, row2] in buffer cells.
    */
   private static final void drawAllTiles(short[] area) {
      cachedColumn = scrollX / cellWidth;
      cachedRow = scrollY / cellHeight;
      mapTileY = 0;
      columnCursor = 0;

      for(int column = 0; column < mapCols; ++column) {
         columnIndex[column] = cachedColumn + column;

         for(int row = 0; row < mapRows2; ++row) {
            rowIndex[row] = cachedRow + row;
            if(column >= area[0] && column <= area[2] && row >= area[1] && row <= area[3]) {
               drawTile(backGraphics, baseGrid, tileSet, column * cellWidth, row * cellHeight, columnIndex[column], rowIndex[row]);
            }
         }
      }

   }

   // ====== YARDIMCI METODLAR ======
   
   /**
    * Tablodaki öğenin X ofsetini döndürür.
    */
   public static int getFirstCoord(int index, short[][] table) {
      return table[0][index];
   }
   
   /**
    * Tablodaki öğenin Y ofsetini döndürür.
    */
   public static int getSecondCoord(int index, short[][] table) {
      return table[1][index];
   }

   /**
    * Clamps only the upper side. Buffer slots past the right or bottom map edge repeat the last
    * tile, since column + mapCols - 1 can pass the map. Negative indices are not clamped.
    */
   public static final short getTileAt(byte[][] grid, int column, int row) {
      if(column > mapColumns - 1) {
         column = mapColumns - 1;
      }

      if(row > mapRows - 1) {
         row = mapRows - 1;
      }

      return toUnsigned(grid[column][row]);
   }

   public static final void drawTile(Graphics graphics, byte[][] grid, short image, int x, int y, int column, int row) {
      drawSprite(graphics, getTileAt(grid, column, row), image, x, y);
      // In state 0 the outer ring of grid gets frame 114 on top, unless debugOverlay is set.
      if(screenState == 0 && !debugOverlay && (column == 0 || row == 0 || column >= grid.length - 1 || row >= grid[0].length - 1)) {
         drawFrame(graphics, 114, x, y, 0, largeViewport);
      }

   }
   
   /**
    * Clips to one cell and draws the whole image shifted by the frame's offsets, so only that
    * frame's cell-sized area shows.
    */
   public static final void drawSprite(Graphics graphics, short frame, short image, int x, int y) {
      graphics.setClip(x, y, cellWidth, cellHeight);
      graphics.drawImage(loadImage(image), x - getFirstCoord(frame, frames), y - getSecondCoord(frame, frames), 0);
   }

   /**
    * Rebuilds every region list from the tile types in colorIndex. The scan goes row by row, so
    * each list is ordered by row, then column. Coordinates are bytes, so positions above 127 do
    * not fit.
    */
   public static void scanMapTiles(byte[][] grid) {
      boundsData = new byte[8];
      exitList = new byte[0];
      keyList = new byte[0];
      listData2 = new byte[0];
      optionData = new byte[0];

      for(byte row = 0; row < mapRows; ++row) {
         for(byte column = 0; column < mapColumns; ++column) {
            if(colorIndex[toUnsigned(grid[column][row])] != 1 && colorIndex[toUnsigned(grid[column][row])] != 4 && colorIndex[toUnsigned(grid[column][row])] != 7) {
               if(colorIndex[toUnsigned(grid[column][row])] == 10 || colorIndex[toUnsigned(grid[column][row])] == 11) {
                  // Single cells are stored as [x, y, x, y] so the 4-byte region accessors work on
                  // them too.
                  optionData = insertBytes(optionData, new byte[]{column, row, column, row}, optionData.length, 0, 4);
               } else if(colorIndex[toUnsigned(grid[column][row])] == 12) {
                  // The first type-12 tile fills [0, 1], and each later one overwrites [4, 5]. (0,
                  // 0) reads as unset, so a tile at the origin is replaced by the next one. Type
                  // 13 uses [2, 3] and [6, 7] the same way.
                  if(boundsData[0] == 0 && boundsData[1] == 0) {
                     boundsData[0] = column;
                     boundsData[1] = row;
                  } else {
                     boundsData[4] = column;
                     boundsData[5] = row;
                  }
               } else if(colorIndex[toUnsigned(grid[column][row])] == 13) {
                  if(boundsData[2] == 0 && boundsData[3] == 0) {
                     boundsData[2] = column;
                     boundsData[3] = row;
                  } else {
                     boundsData[6] = column;
                     boundsData[7] = row;
                  }
               }
            } else {
               // Bölgenin sağ alt köşesini bul: önce tip 2'ye kadar aşağı, sonra tip 3'e kadar sağa
               byte endColumn = column;
               byte endRow;

               // Precondition: a type-2 tile must lie below the start in the same column, and a
               // type-3 tile to its right on that row. Otherwise the scan runs off the array and
               // throws. The stored region is inclusive, from the start tile to the type-3 tile.
               for(endRow = row; colorIndex[toUnsigned(grid[endColumn][endRow])] != 2; ++endRow) {
                  ;
               }

               while(colorIndex[toUnsigned(grid[endColumn][endRow])] != 3) {
                  ++endColumn;
               }

               if(colorIndex[toUnsigned(grid[column][row])] == 1) {
                  exitList = insertBytes(exitList, new byte[]{column, row, endColumn, endRow}, exitList.length, 0, 4);
               } else if(colorIndex[toUnsigned(grid[column][row])] == 7) {
                  keyList = insertBytes(keyList, new byte[]{column, row, endColumn, endRow}, keyList.length, 0, 4);
               } else if(colorIndex[toUnsigned(grid[column][row])] == 4) {
                  listData2 = insertBytes(listData2, new byte[]{column, row, endColumn, endRow}, listData2.length, 0, 4);
               }
            }
         }
      }

   }

   public static String truncateString(String text, int maxLength) {
      if(maxLength < 0) {
         return text;
      } else {
         int length = text.length();
         String result;
         if(length > maxLength) {
            result = text.substring(0, maxLength);
         } else {
            result = text.substring(0, length);
         }

         return result;
      }
   }

   /**
    * Truncates or zero-pads to newLength. A negative length returns source itself rather than a
    * copy.
    */
   public static byte[] resizeBytes(byte[] source, int newLength) {
      if(newLength < 0) {
         return source;
      } else {
         int length = source.length;
         byte[] result = new byte[newLength];
         if(length > newLength) {
            System.arraycopy(source, 0, result, 0, newLength);
         } else {
            System.arraycopy(source, 0, result, 0, length);
         }

         return result;
      }
   }

   public static short[] resizeShorts(short[] source, int newLength) {
      if(newLength < 0) {
         return source;
      } else {
         int length = source.length;
         short[] result = new short[newLength];
         if(length > newLength) {
            System.arraycopy(source, 0, result, 0, newLength);
         } else {
            System.arraycopy(source, 0, result, 0, length);
         }

         return result;
      }
   }

   /**
    * stride bytes starting at index * stride are removed. An index outside 0..length - 1 returns
    * source unchanged.
    */
   public static byte[] removeElement(byte[] source, int index, int stride) {
      int length = source.length;
      if(index >= 0 && index <= length - 1) {
         byte[] result = resizeBytes(source, length - stride);
         System.arraycopy(source, (index + 1) * stride, result, index * stride, length - (index + 1) * stride);
         return result;
      } else {
         return source;
      }
   }

   public static String substringRange(String text, int start, int count, int stride) {
      return text.substring(start, start + count * stride);
   }

   public static byte[] subByteArray(byte[] source, int start, int count, int stride) {
      byte[] result = new byte[count * stride];
      System.arraycopy(source, start, result, 0, count * stride);
      return result;
   }

   public static String concatStrings(String first, String second, int start, int count, int stride) {
      StringBuffer buffer = new StringBuffer();
      buffer.append(first);
      buffer.append(second);
      return buffer.toString();
   }

   public static short[] insertShorts(short[] source, short[] insert, int position, int removeCount, int stride) {
      int length = insert.length;
      short[] result = resizeShorts(source, source.length - stride * removeCount + length);
      System.arraycopy(insert, 0, result, position, length);
      System.arraycopy(source, position + removeCount * stride, result, position + length, source.length - (position + removeCount * stride));
      return result;
   }

   /**
    * Replaces removeCount elements of stride bytes at byte offset position with insert. Example:
    * length 10, position 4, removeCount 1, stride 2 and an empty insert give length 8, with bytes
    * 6..9 moved to 4..7. Position equal to length with removeCount 0 appends.
    */
   public static final byte[] insertBytes(byte[] source, byte[] insert, int position, int removeCount, int stride) {
      int length = insert.length;
      byte[] result = resizeBytes(source, source.length - stride * removeCount + length);
      System.arraycopy(insert, 0, result, position, length);
      System.arraycopy(source, position + removeCount * stride, result, position + length, source.length - (position + removeCount * stride));
      return result;
   }


   /**
    * entryData holds 2-byte items [type, count], and entryIndex holds [start byte, item count] per
    * group, with groups laid out in order. Each source item is merged into a matching target item
    * below cap, or else appended to the target group. Returns true if anything was merged or
    * added.
    */
   public static final boolean tryPlaceUnits(short targetGroup, short sourceGroup, int groupOffset) {
      boolean placed = false;
      short sourceStart = toUnsigned(entryIndex[sourceGroup * 2]);
      // cap is 25 * (countBonus() + 1), at most 125 so it fits a byte: countBonus() 2 gives 75,
      // and 4 or more gives 125.
      int cap = countBonus() > 4?125:25 * (countBonus() + 1);

      for(int i = 0; i < entryIndex[sourceGroup * 2 + 1]; ++i) {
         int merged = 0;

         for(int j = 0; j < entryIndex[(targetGroup + groupOffset) * 2 + 1]; ++j) {
            byte type = entryData[sourceStart + i * 2];
            // With group offset 0, a type-6 item matches type 10 in the target when type 30 exists
            // in group 1.
            int typeShift = groupOffset == 0 && entryData[sourceStart + i * 2] == 6 && findIndex(30, 1) != -1?4:0;

            if(entryData[entryIndex[(targetGroup + groupOffset) * 2] + j * 2] == type + typeShift) {
               int bonus = groupOffset == 0?getLevelBonus(baseValue):0;

               if(entryData[entryIndex[(targetGroup + groupOffset) * 2] + j * 2 + 1] + bonus < cap) {
                  // The bonus is added into the stored count and the result is clamped to cap.
                  // Count 60, bonus 10 and source 20 with cap 75 store 75.
                  int sum = entryData[entryIndex[(targetGroup + groupOffset) * 2] + j * 2 + 1] + bonus + entryData[sourceStart + i * 2 + 1];
                  entryData[entryIndex[(targetGroup + groupOffset) * 2] + j * 2 + 1] = (byte)(sum < cap?sum:cap);
                  merged = 1;
                  placed = true;
                  break;
               }
            }
         }

         // Without a merge, an item is appended only if the offset is nonzero or the target group
         // has fewer than 5 items.
         if(merged == 0 && (groupOffset != 0 || entryValue(targetGroup) < 5)) {
            // Copied before insertion, because insertBytes replaces entryData.
            byte[] item = subByteArray(entryData, sourceStart + i * 2, 1, 2);
            entryData = insertBytes(entryData, item, entryIndex[(targetGroup + groupOffset) * 2] + entryIndex[(targetGroup + groupOffset) * 2 + 1] * 2, 0, 2);
            shiftIndices(targetGroup + groupOffset, 1, 2);
            // A target group before the source moves the source two bytes on.
            sourceStart = toUnsigned(entryIndex[sourceGroup * 2]);
            placed = true;
         }
      }

      return placed;
   }

   /**
    * Extra units that join a recruit merged into an army stack on the given map: one per map
    * number, so later maps reinforce more.
    */
   public static final int getLevelBonus(byte map) {
      return map;
   }

   /**
    * Returns the byte offset of the first item with that type in group, not its item index, or -1.
    */
   public static int findIndex(int type, int group) {
      for(int i = 0; i < entryValue(0 + group); ++i) {
         int position = i * 2 + entryId(0 + group);
         if(entryData[position] == type) {
            return position;
         }
      }

      return -1;
   }

   public static void removeEntry(int type, int group) {
      int position = findIndex(type, group);
      if(position != -1) {
         entryData = insertBytes(entryData, new byte[0], position, 1, 2);
         shiftIndices(0 + group, -1, 2);
      }

   }

   public static void clearEntries(int group, int position, int stride) {
      entryData = insertBytes(entryData, new byte[0], position, 1, stride);
      shiftIndices(group, -1, stride);
   }

   /**
    * Must follow every insert into or removal from entryData. Groups after group move by delta *
    * stride bytes, and group's own count changes by delta.
    */
   public static void shiftIndices(int group, int delta, int stride) {
      for(int i = 0; i < entryIndex.length / 2; ++i) {
         if(i > group) {
            entryIndex[i * 2] += delta * stride;
         }
      }

      entryIndex[group * 2 + 1] += delta;
   }

   public static final byte getEntryX1(byte[] data, int index) {
      return data[index * 4];
   }

   public static final byte getEntryY1(byte[] data, int index) {
      return data[index * 4 + 1];
   }

   public static final byte getEntryX2(byte[] data, int index) {
      return data[index * 4 + 2];
   }

   public static final byte getEntryY2(byte[] data, int index) {
      return data[index * 4 + 3];
   }

   /**
    * Regions are inclusive: x1 3 and x2 5 give width 3.
    */
   public static final byte getEntryWidth(byte[] data, int index) {
      return (byte)(data[index * 4 + 2] - data[index * 4] + 1);
   }

   public static final byte getEntryHeight(byte[] data, int index) {
      return (byte)(data[index * 4 + 3] - data[index * 4 + 1] + 1);
   }

   /**
    * 0 means blocked and 100 open, matching searchPath, where any value above the current step is
    * unvisited. Tile types 2 and above block unless allowWalls is set.
    */
   public static final byte[][] buildReachabilityGrid(byte[][] grid) {
      byte[][] result = new byte[mapColumns][mapRows];

      for(byte row = 0; row < mapRows; ++row) {
         for(byte column = 0; column < mapColumns; ++column) {
            result[column][row] = colorIndex[toUnsigned(grid[column][row])] >= 2 && !allowWalls?(byte)0:(byte)100;
            if(result[column][row] != 0 && findNode((short)column, (short)row) != -100 && getSlotIndex(findNode((short)column, (short)row)) >= 0) {
               result[column][row] = 0;
            }
         }
      }

      return result;
   }

   /**
    * A map object's place in the turn order, or -1 when it takes no turns.
    */
   public static final int getSlotIndex(short node) {
      return indexOfShort(node, nodeOrder);
   }

   public static final byte[][] buildLocalGrid() {

      byte[][] result = new byte[7][7];

      for(int column = 0; column < 7; ++column) {
         for(int row = 0; row < 7; ++row) {
            // If isFlying holds for the selected index, all 49 cells are open. Otherwise cells
            // holding a unit with a positive nodeCounts value, or any bonus slot, are blocked.
            result[column][row] = isFlying(nodeCounts[selectedIndex2 * 2])?(byte)100:occupancyCost(column, row);
         }
      }

      return result;
   }

   public static final byte occupancyCost(int column, int row) {
      for(int i = 0; i < enemyTypes.length; ++i) {
         if(column == unitPositions[enemyTypes[i] * 2] && row == unitPositions[enemyTypes[i] * 2 + 1] && nodeCounts[enemyTypes[i] * 2 + 1] > 0) {
            return 0;
         }
      }

      for(int i = 0; i < bonusSlots.length / 2; ++i) {
         if(column == bonusSlots[i * 2] && row == bonusSlots[i * 2 + 1]) {
            return 0;
         }
      }

      return 100;
   }
   
   /**
    * Moves the view by scrollStep per call to keep cursorX, cursorY near its centre. Thresholds
    * are half of 240 x 320 rounded down to whole cells, e.g. 120 / 7 * 7 = 119. mapStartX and
    * mapStartY are the scroll limits.
    */
   private static final void applyScroll() {
      // Kaydırma etkin değilse scroll güncellenmez
      if(!flagLoaded && !pathDone) {
         return;
      }

      // Önceki scroll değerlerini kaydet
      int previousX = scrollX;
      int previousY = scrollY;

      // --- X Ekseni (Yatay) Scroll ---
      // Hedef ekran ortasının solunda kalıyorsa sola kaydır
      if(scrollX > 0 && cursorX - scrollX < 120 / cellWidth * cellWidth) {
         scrollX -= scrollStep; // Sola kaydır
      }

      // Hedef ekran ortasının sağında kalıyorsa ve sınıra gelinmediyse sağa kaydır
      if(scrollX < mapStartX && cursorX - scrollX > 120 / cellWidth * cellWidth) {
         scrollX += scrollStep; // Sağa kaydır
      }

      // --- Y Ekseni (Dikey) Scroll ---
      // Hedef ekran ortasının üstünde kalıyorsa yukarı kaydır
      if(scrollY > 0 && cursorY - scrollY < 160 / cellHeight * cellHeight) {
         scrollY -= scrollStep; // Yukarı kaydır
      }

      // Hedef ekran ortasının altında kalıyorsa ve sınıra gelinmediyse aşağı kaydır
      if(scrollY < mapStartY && cursorY - scrollY > 160 / cellHeight * cellHeight) {
         scrollY += scrollStep; // Aşağı kaydır
      }

      // Kamera hedefe ulaştıysa kaymayı bitir
      if(previousX == scrollX && previousY == scrollY && pathDone) {
         pathDone = false;
         // Cursor pozisyonunu ekran içindeki pozisyona hesapla
         cursorCol = nodeColumn(currentLevel) - scrollX / cellWidth;
         cursorRow = nodeRow(currentLevel) - scrollY / cellHeight;
      }
   }
   
   
   /**
    * A move that would overshoot is dropped, not clamped. Vertical scroll may go 16 pixels past
    * mapStartY, matching handleKeyRepeat.
    */
   private static final void moveView(int deltaX, int deltaY) {
      if(scrollX + deltaX >= 0 && scrollX + deltaX <= mapStartX) {
         scrollX += deltaX;
      }

      if(scrollY + deltaY >= 0 && scrollY + deltaY <= mapStartY + 16) {
         scrollY += deltaY;
      }

   }

   /**
    * Up (-1 or '2') steps back and down (-2 or '8') steps forward, both wrapping. Other keys leave
    * the index as it is. The key is always consumed. With regions, the cursor goes to the x2, y2
    * corner of the selected region.
    */
   private static final boolean cycleSelection(int count, byte[] regions) {
      boolean changed = false;
      if(pendingKey != -1 && pendingKey != 50) {
         if(pendingKey == -2 || pendingKey == 56) {
            if(cursorBlink < count - 1) {
               ++cursorBlink;
            } else {
               cursorBlink = 0;
            }

            changed = true;
         }
      } else {
         if(cursorBlink > 0) {
            --cursorBlink;
         } else {
            cursorBlink = count - 1;
         }

         changed = true;
      }

      pendingKey = 0;
      if(regions != null) {
         cursorCol = getEntryX2(regions, cursorBlink);
         cursorRow = getEntryY2(regions, cursorBlink);
      }

      return changed;
   }

   private static final void handleKeyRepeat() {
      // Fires at once on the first press, then only when 500 ms have passed since lastKeyTime.
      if(pendingKey != 0 && (System.currentTimeMillis() - lastKeyTime >= 500L || firstKeyPress)) {
         firstKeyPress = false;
         switch(pendingKey) {
            case -4:
            case 54:
               // The cursor can reach column mapCols - 2 (30 with 8-pixel cells), or 7 fewer in
               // battle. At the limit the view scrolls one cell instead.
               if(cursorCol < mapCols - 1 - 1 + (screenState == 6?-7:0)) {
                  ++cursorCol;
               } else if(scrollX < mapStartX) {
                  moveView(1 * cellWidth, 0);
                  animating = true;
               }
               break;
            case -3:
            case 52:
               if(cursorCol > 0) {
                  --cursorCol;
               } else if(scrollX > 0) {
                  moveView(-1 * cellWidth, 0);
                  animating = true;
               }
               break;
            case -2:
            case 56:
               // In battle the cursor stays in rows 0..6, matching the 7 x 7 local grid, and the
               // view does not scroll.
               if(screenState == 6) {
                  if(cursorRow < 6) {
                     ++cursorRow;
                  }
               } else if(cursorRow < mapRows2 - 1 - 1 - 1) {
                  ++cursorRow;
               } else if(scrollY < mapStartY + 16) {
                  moveView(0, 1 * cellHeight);
                  animating = true;
               }
               break;
            case -1:
            case 50:
               if(cursorRow > 0) {
                  --cursorRow;
               } else if(scrollY > 0) {
                  moveView(0, -1 * cellHeight);
                  animating = true;
               }
               break;
            default:
               break;
         }

      }
   }

   public static final boolean inBounds(byte[][] grid, int column, int row) {
      return column <= grid.length - 1 && column >= 0 && row <= grid[0].length - 1 && row >= 0;
   }

   /**
    * Visits one neighbour. Returns 2 on the target, or 1 after marking an unvisited cell with step
    * + 1. Otherwise it returns the incoming state, so an earlier result is kept. Cells outside the
    * grid are ignored.
    */
   public static final byte floodCell(byte[][] grid, int column, int row, int step, byte state) {
      if(inBounds(grid, column, row)) {
         if(grid[column][row] > step) {
            // 99: hedef kare
            if(grid[column][row] == 99) {
               return 2;
            }

            grid[column][row] = (byte)(step + 1);
            return 1;
         }

         // In battle, blocked cells whose distanceTo from currentLevel is below 100 get -(step +
         // 1). A negative value never equals or exceeds a step, so they record the layer that
         // touched them without joining the flood.
         if(grid[column][row] == 0 && (screenState == 6 || nextState == 6) && findUnitAt(currentLevel, column, row) < 100) {
            grid[column][row] = (byte)(-(step + 1));
         }
      }

      return state;
   }

   /**
    * Breadth-first flood over grid, changed in place: 0 blocks, any value above the current step
    * is unvisited, 99 marks the target and 1 the start. Returns the layer at which the target was
    * reached (1 when it neighbours the start) or 0 when a layer adds no cell. The target is set to
    * 99 even if it was 0, so a blocked cell can still be the destination.
    */
   public static final byte searchPath(byte[][] grid, byte targetColumn, byte targetRow, byte startColumn, byte startRow, boolean hexNeighbours) {
      grid[targetColumn][targetRow] = 99;
      grid[startColumn][startRow] = 1;
      byte step = 1;
      byte state = 0;

      // Each pass expands only cells equal to step. Cells marked step + 1 during the pass are not
      // expanded until the next pass, which keeps the layers exact.
      for(byte iteration = 0; iteration < grid.length * grid[0].length; ++iteration) {
         // State is cleared per pass so that 1 means this pass reached a new cell. 2 is kept so
         // the search stops.
         state = state != 2?(byte)0:state;

         for(byte row = 0; row < grid[0].length; ++row) {
            for(byte column = 0; column < grid.length; ++column) {
               if(grid[column][row] == step) {
                  state = floodCell(grid, column + 1, row, step, state);
                  if(state != 2) {
                     state = floodCell(grid, column - 1, row, step, state);
                  }

                  if(state != 2) {
                     state = floodCell(grid, column, row + 1, step, state);
                  }

                  if(state != 2) {
                     state = floodCell(grid, column, row - 1, step, state);
                  }

                  // Altıgen ızgarada çapraz komşular satırın çift/tek olmasına göre değişir
                  if(hexNeighbours) {
                     // Odd rows sit half a cell to the right, so even rows take diagonals at
                     // column - 1 and odd rows at column + 1.
                     if(row % 2 == 0) {
                        if(state != 2) {
                           state = floodCell(grid, column - 1, row - 1, step, state);
                        }

                        if(state != 2) {
                           state = floodCell(grid, column - 1, row + 1, step, state);
                        }
                     } else {
                        if(state != 2) {
                           state = floodCell(grid, column + 1, row - 1, step, state);
                        }

                        if(state != 2) {
                           state = floodCell(grid, column + 1, row + 1, step, state);
                        }
                     }
                  }
               }

               if(state == 2) {
                  break;
               }
            }

            if(state == 2) {
               break;
            }
         }

         if(state == 2) {
            return step;
         }
         
         // No cell was added in this layer, so the target cannot be reached.
         if(state != 1) {
            return 0;
         }

         ++step;
      }

      return step;
   }

    private static final int CODE_122 = 122;
    private static final int FRAME_227 = 227;
    private static final int FRAME_234 = 234;
    public static final int FRAME_225 = 225;
    public static final int FRAME_226 = 226;
    public static final int TILE_VILLAGE = 92;
    
   private static final int GAME_OVER_OPT = 158;
   
  private static final int FRAME_ONE = 229;
    private static final int TILE_GRASS = 233;
  public static boolean moveStarted = false;
    
   static int pathIndex = 0;


  // Looks for the neighbour of (row, col) that holds the given step number and stores it in the path;
  // the extra diagonal neighbours depend on whether the column is even or odd.
  public static byte[] findNeighborStep(byte[] path, byte[][] grid, byte row, byte col, int step) {
      int nextRow = 0;
      int nextCol = 0;
      if(inBounds(grid, row, col + -1) && grid[row][col -  1]  == step) {
         nextRow = row;
         nextCol = col + -1;
      } else if(inBounds(grid, row, col + 1) && grid[row][col +  1] == step) {
         nextRow = row;
         nextCol = col + 1;
      } else if(inBounds(grid, row - 1, col) && grid[row -  1][col] == step) {
         nextRow = row + -1;
         nextCol = col;
      } else if(inBounds(grid, row + 1, col) && grid[row +  1][col] == step) {
         nextRow = row + 1;
         nextCol = col;
      } else if(col % 2 == 0 && inBounds(grid, row - 1, col + -1) && grid[row -  1][col -  1] == step) {
         nextRow = row + -1;
         nextCol = col + -1;
      } else if(col % 2 == 0 && inBounds(grid, row - 1, col + 1) && grid[row -  1][col +  1] == step) {
         nextRow = row + -1;
         nextCol = col + 1;
      } else if(col % 2 != 0 && inBounds(grid, row + 1, col + -1) && grid[row +  1][col -  1] == step) {
         nextRow = row + 1;
         nextCol = col + -1;
      } else {
         if(col % 2 == 0 || !inBounds(grid, row + 1, col + 1) || grid[row +  1][col +  1] != step) {
            return null;
         }

         nextRow = row + 1;
         nextCol = col + 1;
      }

      // The path is filled from the front. With a buffer of L pairs, step L lands in pair 0 and
      // step 2 in pair L-2, which leaves the last pair for the target.
      path[(path.length / 2 - step) * 2] = (byte)nextRow;
      path[(path.length / 2 - step) * 2 + 1] = (byte)nextCol;
      return path;
   }


  // Returns the path as pairs of (row, col), ending at the target, or null when there is none.
  public static byte[] findPath(byte[][] grid, byte[][] stepGrid, byte startRow, byte startCol, byte targetRow, byte targetCol) {
      try {
         // grid is read only when screenState is not 6. A caller passing a null grid in any other
         // state gets null back through the catch.
         if(screenState == 6 || colorIndex[toUnsigned(grid[targetRow][targetCol])] < 4 && (targetRow != startRow || targetCol != startCol)) {
            if((screenState == 6 || Math.abs(startRow - targetRow) != 1 || startCol != targetCol) && (screenState == 6 || Math.abs(startCol - targetCol) != 1 || startRow != targetRow)) {
               // In state 6, any of the six hex neighbours is returned in one step without a
               // search. Outside it, only the four straight neighbours are, as checked just above.
               if(screenState == 6 && ((startRow == targetRow && targetCol - startCol == 1 ||  startRow == targetRow && startCol - targetCol == 1) || startRow - targetRow == 1 && targetCol == startCol || targetRow - startRow == 1 && startCol == targetCol || startCol % 2 == 0 && (startRow - targetRow == 1 && targetCol - startCol == 1 || startRow - targetRow == 1 && startCol - targetCol == 1) || startCol % 2 == 1 && (targetRow - startRow == 1 && startCol - targetCol == 1 || targetRow - startRow == 1 && targetCol - startCol == 1))) {
                  return new byte[]{targetRow, targetCol};
               } else {
                  byte pathLength = searchPath(stepGrid, startRow, startCol, targetRow, targetCol, screenState == 6);
                  // Zero means no route was found, and routes longer than 63 steps are refused
                  // too.
                  if(pathLength != 0 && pathLength <= 63) {
                     byte[] buffer = new byte[pathLength * 2];
                     byte[] steps = findNeighborStep(buffer, stepGrid, startRow, startCol, pathLength);
                     if(steps != null) {
                        // walk back from the start through decreasing step numbers
                        for(; pathLength-- > 2; steps = findNeighborStep(steps, stepGrid, steps[(steps.length / 2 - (pathLength + 1)) * 2], steps[(steps.length / 2 - (pathLength + 1)) * 2 + 1], pathLength)) {
                           ;
                        }

                        steps[steps.length - 2] = targetRow;
                        steps[steps.length - 1] = targetCol;
                        return steps;
                     } else {
                        return null;
                     }
                  } else {
                     if(currentLevel == 0 && screenState == 0) {
                        requestScreen(316, screenState, (byte)2);
                     }

                     return null;
                  }
               }
            } else {
               return new byte[]{targetRow, targetCol};
            }
         } else {
            if(currentLevel == 0 && screenState == 0 && (targetRow != startRow || targetCol != startCol)) {
               requestScreen(317, (short)0, (byte)2);
            }

            return null;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

    
  /**
   * Called repeatedly. The first call plans a path toward unit 0's tile, and later calls advance
   * the cursor along it until the move ends.
   */
  public static void moveUnit(short unit) {
      int range;
      int choice;

      boolean blocked;
      int i;
      if(!flagLoaded) {
         if(unit == 0) {
            return;
         }

         // Range is counted in bytes, two per step.
         range = nodeCost(unit) * 2;
         if(range != 0) {
            pathBuffer = findPath(baseGrid, gridState, nodeColumn(unit), nodeRow(unit), nodeColumn((short)0), nodeRow((short)0));
            // The path is kept when all of it fits in range or the range exceeds 7 steps. For
            // example, range 3 (6 bytes) rejects a 4-step path, while range 8 (16 bytes) accepts
            // any path cut to 8 steps.
            if(pathBuffer != null && (range >= pathBuffer.length || range > 15)) {
               if(pathBuffer.length > range) {
                  pathBuffer = resizeBytes(pathBuffer, range);
               }

               flagLoaded = true;
            } else {
               pathBuffer = null;
               selectNext();
            }
         }
      } else if(cursorX - scrollX >= 0 && cursorX - scrollX <= 240 && cursorY - scrollY >= 0 && cursorY - scrollY <= 320) {
         if(pathBuffer == null) {
            return;
         }

         // bonus2 counts the steps already taken against the move range.
         if(pathIndex <= pathBuffer.length - 2 && nodeCost(unit) > bonus2) {
            blocked = false;

            for(i = 0; i <= ownedNodes.length - 1; ++i) {
               short other = ownedNodes[i];
               // Only moves involving unit 0 can be blocked by another owned unit.
               if(other != -1 && (nodeSize(other) >= 0 || nodeSize(other) < 0) && other != unit && pathBuffer[pathIndex] == nodeColumn(other) && pathBuffer[pathIndex + 1] == nodeRow(other) && (unit == 0 || other == 0)) {
                  blocked = true;
                  mode = unit == 0?other:unit;
                  break;
               }
            }

            if(colorIndex[toUnsigned(baseGrid[pathBuffer[pathIndex]][pathBuffer[pathIndex + 1]])] != 3 && !blocked) {
               // Facing is set only when a step starts exactly on a tile: 2 for rising y, 3 for
               // falling y, 6 for falling x and 7 for rising x. Units on other levels use 1.
               if(pathIndex == 0 && cursorX % 16 == 0 && cursorY % 16 == 0) {
                  if(currentLevel == 0) {
                     if(cursorY < pathBuffer[pathIndex + 1] * 16) {
                        animState[currentLevel] = 2;
                     } else if(cursorY > pathBuffer[pathIndex + 1] * 16) {
                        animState[currentLevel] = 3;
                     } else if(cursorX > pathBuffer[pathIndex] * 16) {
                        animState[currentLevel] = 6;
                     } else if(cursorX < pathBuffer[pathIndex] * 16) {
                        animState[currentLevel] = 7;
                     }
                  } else {
                     animState[currentLevel] = 1;
                  }
               }

               cursorX = approach(cursorX, (short)(pathBuffer[pathIndex] * 16));
               cursorY = approach(cursorY, (short)(pathBuffer[pathIndex + 1] * 16));
               if(cursorX == pathBuffer[pathIndex] * 16 && cursorY == pathBuffer[pathIndex + 1] * 16) {
                  pathIndex += 2;
                  ++bonus2;
                  if(pathIndex <= pathBuffer.length - 2) {
                     if(currentLevel == 0) {
                        if(pathBuffer[pathIndex + 1] > pathBuffer[pathIndex - 1]) {
                           animState[currentLevel] = 2;
                        } else if(pathBuffer[pathIndex + 1] < pathBuffer[pathIndex - 1]) {
                           animState[currentLevel] = 3;
                        } else if(pathBuffer[pathIndex] < pathBuffer[pathIndex - 2]) {
                           animState[currentLevel] = 6;
                        } else if(pathBuffer[pathIndex] > pathBuffer[pathIndex - 2]) {
                           animState[currentLevel] = 7;
                        }
                     } else {
                        animState[currentLevel] = 1;
                     }
                  }
               }
               return;
            }

            pathIndex = 0;
            pathBuffer = null;
            // Packs the tile into nodeInfo with x in bits 0-4, y in bits 5-9 and the map number
            // from bit 10. For example, x 3, y 7 and map 12 give 3 + 224 + 12288 = 12515. Both
            // coordinates must stay below 32.
            nodeInfo[unit * 4 + 1] = (short)(cursorX / 16 | cursorY / 16 << 5 | baseValue << 10);
            flagLoaded = false;
            ++bonus2;
            cursorCol = (cursorX - scrollX) / 16;
            cursorRow = (cursorY - scrollY) / 16;
            lastSelectedRow = -1;
            lastSelectedCol = -1;
            choice = randomBelow(4);
            if(!blocked && choice == 4) {
               mode = (short)(firstUnitIndex + randomBelow(nodeInfo.length / 4 - 1 - firstUnitIndex));
               if(indexOfShort(mode, ownedNodes) == -1 && mode != 341 && nodeSize(mode) > 0) {
                  requestScreen(321, (short)0, (byte)2);
                  blocked = true;
               } else {
                  choice = randomBelow(3);
               }
            }

            if(blocked) {
               if(mode == 341) {
                  requestScreen(291, (short)0, (byte)2);
               }

               lastSelection = (short)(nodeInfo[mode * 4 + 2] >> 5);
            } else {
               requestScreen((short)(305 + choice), (short)0, (byte)2);
            }

            return;
         } else {
            if(pathIndex <= pathBuffer.length - 2 && unit == 0) {
               // Unit 0 resumes toward the same destination from its current tile, while other
               // units drop their path.
               pathBuffer = findPath(baseGrid, gridState, (byte)(cursorX / 16), (byte)(cursorY / 16), pathBuffer[pathBuffer.length - 2], pathBuffer[pathBuffer.length - 1]);
            } else {
               pathBuffer = null;
            }

            pathIndex = 0;
            flagLoaded = false;
            if(currentLevel == 0) {
               if(nodeCost(unit) <= bonus2) {
                  animState[0] = 0;
               } else {
                  // Keeps the low three bits and subtracts 2, so 7 becomes 5 and 2 becomes 0.
                  animState[0] = (short)((animState[0] & 7) - 2);
               }
            }

            mapChanged = true;
            // leaving the map at an edge wraps the cursor to the opposite side of the neighbouring map
            if((cursorX + scrollX) / 16 <= 0) {
               cursorX = (short)((baseGrid.length - 2) * 16);
               // Map numbers change by 1 per horizontal neighbour and by rowStep per vertical
               // neighbour.
               pendingMap = (byte)(baseValue - 1);
            } else if(scrollX == mapStartX && cursorX >= (baseGrid.length - 1) * 16) {
               cursorX = 16;
               pendingMap = (byte)(baseValue + 1);
            } else if((cursorY + scrollY) / 16 <= 0) {
               cursorY = (short)((baseGrid[0].length - 2) * 16);
               pendingMap = (byte)(baseValue - rowStep);
            } else if(scrollY >= mapStartY && cursorY >= (baseGrid[0].length - 1) * 16) {
               cursorY = 16;
               pendingMap = (byte)(baseValue + rowStep);
            }

            // Uses the same packing but keeps the map bits already stored.
            nodeInfo[unit * 4 + 1] = (short)(cursorX / 16 | cursorY / 16 << 5 | nodeInfo[unit * 4 + 1] >> 10 << 10);
            cursorCol = (cursorX - scrollX) / 16;
            cursorRow = (cursorY - scrollY) / 16;
            gridState = buildReachabilityGrid(baseGrid);
            sortByKeys();
            if(unit != 0) {
               selectNext();
            }

            if(unit == 0 && nodeCost(unit) <= bonus2) {
               turnEnded = 1;
            }

        }
      }
   }

  
  /**
   * Brings units waiting on the negated current map onto it.
   */
  public static final void bringWaitingUnits() {
      int unit = firstUnitIndex;

      while(unit < nodeInfo.length / 4) {
          // The shift is signed, so a map number stored negated reads back as -baseValue.
          if(baseValue > 0 && nodeInfo[unit * 4 + 1] >> 10 == -baseValue && nodeSize((short)unit) > 0) {
              if(randomBelow(4) != 1) {
                  ++unit;
                  continue;
         }

              boolean occupied = false;

              for(int other = firstUnitIndex; other < nodeInfo.length / 4; ++other) {
                  if(nodeInfo[other * 4 + 1] >> 10 == baseValue && nodeColumn((short)unit) == nodeColumn((short)other) && nodeRow((short)unit) == nodeRow((short)other)) {
                     occupied = true;
                     break;
            }
         }

            // A unit is pulled onto the current map only when its tile is free there and at least
            // two cells from every edge.
            if(!occupied && nodeColumn((short)unit) > 1 && nodeColumn((short)unit) < baseGrid.length - 2 && nodeRow((short)unit) > 1 && nodeRow((short)unit) < baseGrid[0].length - 2) {
                nodeInfo[unit * 4 + 1] = (short)(nodeInfo[unit * 4 + 1] & 1023 | baseValue << 10);
         }
      }

          ++unit;
      }
   }

  /**
   * Called repeatedly for the selected unit. It walks the unit's path in cell coordinates, attacks
   * at the end, or plans a new move.
   */
  public static final void advanceTurn() {
      short target;
      if(pathBuffer != null) {
         if(pathIndex == pathBuffer.length - 2) {
            target = findUnitAt(currentLevel, pathBuffer[pathIndex], pathBuffer[pathIndex + 1]);
            if(target < 100 && target != selectedIndex2) {
               flagLoaded = false;
               canMove = true;
               if(pathBuffer.length > 2) {
                  // An attack stops one cell short, on the second-to-last pair, because the last
                  // pair holds the defender.
                  unitPositions[selectedIndex2 * 2] = pathBuffer[pathBuffer.length - 4];
                  unitPositions[selectedIndex2 * 2 + 1] = pathBuffer[pathBuffer.length - 3];
               }

               pathIndex = 0;
               pathBuffer = null;
               // Against a ranged defender, attack mode 3 halves the defense.
               resolveCombat(selectedIndex2, target, isRanged(nodeCounts[target * 2])?3:0);
               return;
            }
         }

         if(pathIndex > pathBuffer.length - 2) {
            flagLoaded = false;
            unitPositions[selectedIndex2 * 2] = pathBuffer[pathBuffer.length - 2];
            unitPositions[selectedIndex2 * 2 + 1] = pathBuffer[pathBuffer.length - 1];
            pathIndex = 0;
            pathBuffer = null;
            advanceCursor();
            highlightReachable();
            return;
         }

         scrollX3 = approach(scrollX3, (short)cellX(pathBuffer[pathIndex], pathBuffer[pathIndex + 1]));
         scrollY3 = approach(scrollY3, (short)cellY(pathBuffer[pathIndex + 1]));
         if(scrollX3 == cellX(pathBuffer[pathIndex], pathBuffer[pathIndex + 1]) && scrollY3 == cellY(pathBuffer[pathIndex + 1])) {
            pathIndex += 2;
         }
      } else {
         short unitType;
         // Acts only once per selection, and only when the unit is alive and its low three
         // animation bits are zero.
         if(!actionTaken && hoverNode == 100 && currentLevel == mode && nodeCounts[selectedIndex2 * 2 + 1] > 0 && (animState[selectedIndex2] & 7) == 0) {
            unitType = nodeCounts[selectedIndex2 * 2];
            // Ranged units do not walk and instead pick a target through pickTarget.
            if(isRanged(unitType)) {
               hoverNode = pickTarget();
               actionTaken = true;
               animState[selectedIndex2] = 2;
            } else {
               attackPending = true;
               computePaths();
               if(pathBuffer != null) {
                  // Move range is byte 4 of the type record shifted right once, and it is halved
                  // for the unit that attacked last. For example, 9 gives 4 steps, or 2 when
                  // halved, so at most 8 or 4 bytes.
                  int moveRange = levelData[unitType * recordStride + 4] >> 1;
                  int halfRange = moveRange / 2;
                  int maxLength = 2 * (lastAttacker == selectedIndex2?halfRange:moveRange);
                  if(maxLength < pathBuffer.length) {
                     pathBuffer = resizeBytes(pathBuffer, maxLength);
                  }

                  // The move goes ahead for paths of up to two steps, or when the last or
                  // second-to-last cell is empty.
                  if(pathBuffer.length <= 4 || pathBuffer.length > 4 && (findUnitAt(currentLevel, pathBuffer[pathBuffer.length - 2], pathBuffer[pathBuffer.length - 1]) == 100 || findUnitAt(currentLevel, pathBuffer[pathBuffer.length - 4], pathBuffer[pathBuffer.length - 3]) == 100)) {
                     flagLoaded = true;
                     moveStarted = true;
                     canMove = false;
                     return;
                  }
               }

               advanceCursor();
               highlightReachable();
            }
         }
      }

   }

  public static short pickTarget() {
      computePaths();
      short bestCount;
      // A one-step path means the target is adjacent, and the index returned can carry the +110
      // marker.
      if(pathBuffer != null && pathBuffer.length <= 2) {
         return findUnitAt(currentLevel, pathBuffer[0], pathBuffer[1]);
      } else {
         pathBuffer = null;
         short best = 100;
         bestCount = 0;

         // Otherwise the first living ranged unit wins, then the one with the largest count. The
         // result is 100 when no unit has a positive count.
         for(short index = 0; index < entryValue(0); ++index) {
            if(nodeCounts[index * 2 + 1] > 0) {
               if(isRanged(nodeCounts[index * 2])) {
                  best = index;
                  break;
               }

               if(bestCount < nodeCounts[index * 2 + 1]) {
                  bestCount = nodeCounts[index * 2 + 1];
                  best = index;
               }
            }
         }

         return best;
      }
   }

  // Keeps in pathBuffer the shortest path from the selected unit to the nearest opposing unit.
  public static final void computePaths() {
      short shortest = 127;
      short nearest = -1;
      int first = currentLevel == 0?entryValue(0):0;

      // With currentLevel 0 the targets are the units from entryValue(0) onward; otherwise
      // they are the units below it.
      for(int target = first; target < (currentLevel == 0?unitPositions.length / 2:entryValue(0)); ++target) {
         if(nodeCounts[target * 2 + 1] > 0) {
            // The grid is rebuilt for every target because the flying adjustment below changes
            // only the cells around that target.
            gridState = buildLocalGrid();
            if(isFlying(nodeCounts[selectedIndex2 * 2])) {
               // Re-costs the block from one row and column before the target to two after it,
               // clipped to the grid.
               for(byte row = (byte)Math.max(unitPositions[target * 2] - 1, 0); row < Math.min(gridState.length - 1, unitPositions[target * 2] + 3); ++row) {
                  for(byte col = (byte)Math.max(unitPositions[target * 2 + 1] - 1, 0); col < Math.min(gridState[0].length - 1, unitPositions[target * 2 + 1] + 3); ++col) {
                     gridState[row][col] = occupancyCost(row, col);
                  }
               }
            }

            pathBuffer = findPath(null, gridState, unitPositions[selectedIndex2 * 2], unitPositions[selectedIndex2 * 2 + 1], unitPositions[target * 2], unitPositions[target * 2 + 1]);
            // The strict comparison keeps the earliest target on a tie. shortest starts at 127,
            // above any accepted path length.
            if(pathBuffer != null && pathBuffer.length / 2 < shortest) {
               shortest = (short)(pathBuffer.length / 2);
               nearest = (short)target;
            }
         }
      }

      // pathBuffer still holds the path to the last target tried, so the path to the nearest one
      // is built again.
      if(nearest != -1) {
         gridState = buildLocalGrid();
         if(isFlying(nodeCounts[selectedIndex2 * 2])) {
            for(byte row = (byte)Math.max(0, unitPositions[nearest * 2] - 1); row < Math.min(gridState.length - 1, unitPositions[nearest * 2] + 3); ++row) {
               for(byte col = (byte)Math.max(0, unitPositions[nearest * 2 + 1] - 1); col < Math.min(gridState[0].length - 1, unitPositions[nearest * 2 + 1] + 3); ++col) {
                  gridState[row][col] = occupancyCost(row, col);
               }
            }
         }

         pathBuffer = findPath(null, gridState, unitPositions[selectedIndex2 * 2], unitPositions[selectedIndex2 * 2 + 1], unitPositions[nearest * 2], unitPositions[nearest * 2 + 1]);
      } else {
         pathBuffer = null;
      }

   }

   // Returns the unit index at the cell, plus 110 when it belongs to the other side, or 100 when the cell is empty.
   public static short findUnitAt(int owner, int x, int y) {
      // Scans enemyTypes.length units, so unitPositions and nodeCounts must hold at least that
      // many pairs.
      for(short index = 0; index <= enemyTypes.length - 1; ++index) {
         if(x == unitPositions[index * 2] && y == unitPositions[index * 2 + 1] && nodeCounts[index * 2 + 1] > 0) {
            // An owner of -1 always gives the plain index.
            return owner != -1 && (owner != 0 || index < entryValue(0)) && (owner != mode || index >= entryValue(0))?(short)(110 + index):index;
         }
      }

      return 100;
   }

   /**
    * Applies one attack and sets the animation and facing state for both units.
    */
   public static final void resolveCombat(short attacker, short defender, int attackMode) {
      short attackerType = nodeCounts[attacker * 2];
      short defenderType = nodeCounts[defender * 2];
      // Strength is the count divided by byte 2 of the type record, which must not be zero.
      int strength = nodeCounts[attacker * 2 + 1] / levelData[attackerType * recordStride + 2];
      int attack = attackOf(attackerType) / (attackMode == 2?2:1);
      int defense = defenseOf(defenderType) / (attackMode == 3?2:1);
      // With strength 4, attack 10 and defense 5, this gives 4*10*55/40 = 55. Against type 5 the
      // result is divided by 40 unless the attacker is type 10.
      int damage = strength * attack * (6 * attack - defense) / (3 * attack + 2 * defense) / (defenderType == 5 && attackerType != 10?40:1);
      // Damage below 2 is replaced by strength + 2 except against type 5. This includes a negative
      // result, which occurs when defense exceeds six times attack.
      nodeCounts[defender * 2 + 1] -= damage < 2 && defenderType != 5?strength + 2:damage;
      if(attackerType == 0) {
         // Type 0 attackers regain half the damage dealt.
         nodeCounts[attacker * 2 + 1] += damage / 2;
      }

      // hoverNode keeps the defender for attack modes 0 and 3 and is reset to 100 otherwise.
      if(attackMode == 0 || attackMode == 3) {
         hoverNode = defender;
      } else {
         hoverNode = 100;
      }

      combatFlag = 1;
      if(attackMode != 1) {
         animState[attacker] = 2;
      }

      if(nodeCounts[defender * 2 + 1] > 0) {
         animState[defender] = 3;
      } else {
         // 3 marks a surviving defender, and 4 marks one whose count fell to zero or below.
         animState[defender] = 4;
      }

      // the flags turn both units to face each other
      if(attackMode != 1) {
         if(cellX(unitPositions[attacker * 2], unitPositions[attacker * 2 + 1]) > cellX(unitPositions[defender * 2], unitPositions[defender * 2 + 1])) {
            animState[attacker] = (short)(animState[attacker] | 1024);
            animState[defender] = (short)(animState[defender] | 2048);
         } else {
            animState[attacker] = (short)(animState[attacker] | 2048);
            animState[defender] = (short)(animState[defender] | 1024);
         }
      }

      if(attackerType == 6 || attackerType == 10) {
         holdNode = defender;
      }

      SoundPlayer.playEffect(3);
   }

  public static final void collectPlayerUnits() {
      ownedNodes = new short[100];
      // Slot 0 always holds unit 0, so the scan starts at 1. More than 99 matching units would
      // overflow the buffer of 100.
      ownedNodes[0] = 0;
      int count = 1;

      for(int i = 1; i < nodeInfo.length / 4; ++i) {
          if(nodeInfo[i * 4 + 1] >> 10 == baseValue) {
              ownedNodes[count] = (short)i;
              ++count;
          }
      }

      ownedNodes = resizeShorts(ownedNodes, count);
      nodeOrder = new short[count];
      // nodeOrder starts as a copy of the same indices.
      System.arraycopy(ownedNodes, 0, nodeOrder, 0, count);
   }

   public static final byte defenseTotal() {
      int found = 0;
      // Returns defenseSkill plus one for each of ids 13, 14 and 23 that findIndex locates.
      if(findIndex(13, 1) != -1) {
         ++found;
      }

      if(findIndex(14, 1) != -1) {
         ++found;
      }

      if(findIndex(23, 1) != -1) {
         ++found;
      }

      return (byte)(defenseSkill + found);
   }

   public static final byte countBonus() {
      // Adds one when findIndex locates id 24.
      return (byte)(bonusBase + (findIndex(24, 1) != -1?1:0));
   }

	private static final int RES_123 = 123;
	private static final int RES_158 = 158;
	private static final int RES_160 = 160;
	private static final int FRAME_BATTLE = 226;
	private static final int FRAME_TITLE = 231;
	public static final int ANIM_DELAY = 62;
	public static final int RES_111 = 111;
	private static short percentScale = 100; // 背景画笔
	public static Graphics g;
	public static short[] unitOrder;
	public static byte[] markerPositions; // 使用第二标签
	static int counter = 0;

	public static byte[] menuIconsA;
	public static byte[] menuIconsB;
	static short splashStage = 0;
	public static byte[] unitFlags;

	public static final void initLevel(int kind, int value, int width, int height) {
		int n = 1 + (mode == 341 ? 4 : randomBelow(4));
		byte[] kinds = new byte[n];
		short[] values = new short[n];
		kinds[0] = (byte) value;
		int matches = 1;
		for (int j = 1; j < kinds.length; j++) {
			kinds[j] = (byte) (value - (randomBelow(value % LEVEL_LIMIT)));
			if (kinds[j] == value) {
				matches++;
			}
		}
		// Scales the pool by difficulty: 0 halves height, 1 keeps it, any other value takes one
		// and a half times. With height 20 and difficulty 2 the total is 10 * 30 = 300.
		int total = 10 * (difficulty == 0 ? height / 2 : difficulty == 1 ? height : height * 3 / 2);
		for (int k = 0; k < n; k++) {
			if (kinds[k] == value) {
				values[k] = (short) (total / matches);
			} else {
				// Only reached when some kind differs from value, so n - matches is at least 1
				// here. Matching units share the whole total and the others share 40 percent of
				// it: n 4, matches 2 and total 300 give 150 each and 60 each.
				values[k] = (short) (total * 40 / 100 / (n - matches));
			}
		}
		// This mode forces n to 5 above, so the fixed five-entry arrays still match the enemyTypes
		// length computed below.
		if (mode == 341) {
			kinds = new byte[] { (byte) 5, (byte) 5, (byte) 4, (byte) 3, (byte) 2 };
			values = new short[] { 1000, 1000, 1500, 1000, 1050 };
		}
		menuIconsA = new byte[11];
		menuIconsB = new byte[11];
		// The first LEVEL_LIMIT icons are random, or fixed in mode 341; the rest take attackSkill and
		// defenseTotal().
		for (int k = 0; k < menuIconsA.length; k++) {
			if (k < LEVEL_LIMIT) {
				menuIconsA[k] = (byte) (mode == 341 ? 6 : randomBelow(width / 2));
				menuIconsB[k] = (byte) (mode == 341 ? 10 : randomBelow(width));
			} else {
				menuIconsA[k] = attackSkill;
				menuIconsB[k] = defenseTotal();
			}
		}
		// One slot per entry-0 unit plus the n generated ones; positions and nodeCounts hold two
		// values per unit.
		enemyTypes = new short[entryValue(0) + n];
		listData = new byte[enemyTypes.length + 1];
		unitPositions = new byte[enemyTypes.length * 2];
		nodeCounts = new short[enemyTypes.length * 2];
		// Only three pairs are written below, and a pair whose cell has zero cost is skipped, so
		// unwritten pairs stay at 0, 0.
		bonusSlots = new byte[8];
		for (int k = 0; k <= enemyTypes.length - 1; k++) {
			enemyTypes[k] = (short) (byte) k;
			if (k < entryValue(0)) {
				if (kind == 0) {
					unitPositions[k * 2] = 0;
					unitPositions[k * 2 + 1] = (byte) k;
				} else {
					// These units fill two columns starting at (2, 2): unit 3 goes to column 3,
					// row 3.
					unitPositions[k * 2] = (byte) (2 + k % 2);
					unitPositions[k * 2 + 1] = (byte) (2 + k / 2);
				}
				short type = (short) entryData[k * 2 + entryId(0)];
				nodeCounts[k * 2] = type;
				// The second slot is the entry's count times byte 2 of the unit type's record in
				// levelData.
				nodeCounts[k * 2 + 1] = (short) (entryData[k * 2 + 1 + entryId(0)] * levelData[type * recordStride + 2]);
			} else {
				if (kind == 0) {
					unitPositions[k * 2] = 6;
					unitPositions[k * 2 + 1] = (byte) (k - entryValue(0));
				} else {
					short px;
					short py;
					// 随机选取一个可放置的位置
					do {
						px = (short) randomBelow(6);
						py = (short) (1 + randomBelow(4));
					} while (occupancyCost(px, py) == 0);
					unitPositions[k * 2] = (byte) px;
					unitPositions[k * 2 + 1] = (byte) py;
				}
				nodeCounts[k * 2] = (short) kinds[k - entryValue(0)];
				nodeCounts[k * 2 + 1] = values[k - entryValue(0)];
			}
		}
		for (int k = 0; k < 3; k++) {
			int px = 1 + randomBelow(4);
			int py = 1 + randomBelow(5);
			if (occupancyCost(px, py) != 0) {
				bonusSlots[k * 2] = (byte) px;
				bonusSlots[k * 2 + 1] = (byte) py;
			}
		}
	}

	public static void highlightReachable() {
		canMove = true;
		gridState = buildLocalGrid();
		byte ux = unitPositions[selectedIndex2 * 2];
		byte uy = unitPositions[selectedIndex2 * 2 + 1];
		searchPath(gridState, ux, uy, ux, uy, true);
		// Reach is half of byte 4 of the unit type's record; a value of 7 gives limit 3, so path
		// values 1 to 4 count as reachable.
		int limit = levelData[nodeCounts[selectedIndex2 * 2] * recordStride + 4] >> 1;
		// 标记可到达范围
		for (byte col = 0; col < gridState[0].length; col++) {
			for (byte row = 0; row < gridState.length; row++) {
				// Positive values within reach take the cell's occupancy cost, negative ones
				// within reach become 100, -100 is kept and everything else is cleared to 0.
				if (gridState[row][col] > 0 && gridState[row][col] <= (limit + 1)) {
					gridState[row][col] = occupancyCost(row, col);
				} else if (gridState[row][col] < 0 && gridState[row][col] >= -(limit + 1)) {
					gridState[row][col] = 100;
				} else if (gridState[row][col] != -100) {
					gridState[row][col] = 0;
				}
			}
		}
	}

	public static short approach(short current, short target) {
		// Moves current toward target by at most scrollStep per call and snaps once within one
		// step; with scrollStep 8, 0 toward 20 gives 8, 16, 20.
		if (Math.abs(current - target) > scrollStep) {
			return (short) (current + (current > target ? -scrollStep : scrollStep));
		}
		return target;
	}

	public static void renderScreen() {
		// States -2 and -1 skip the shared background copy; some cases copy it again themselves.
		if (screenState >= 0 && needsRedraw) {
			drawBackground();
		}
		switch (screenState) {
		case -2:
			drawSplash();
			break;
		case -1:
			resetScreen();
			break;
		case 0: {
			paintGame(g);
			break;
		}
		case 1: {
			updateMenu();
			drawCursor();
			break;
		}
		case 2:
			drawList(g, 393, subByteArray(entryData, entryId(1), entryValue(1), 2), regionData, (byte) 4);
			break;
		case 3: {
			drawBackground();
			drawPanel(g, selectedStats, selectedStatsAlt, selectedCount);
			drawCursor();
			break;
		}
		case 4: {
			if (!needsRedraw)
				return;
			drawBackground();
			if ((animState[0] & 7) != 0) {
				animState[0] = 0;
			}
			drawScoreLine(g, (short) 0, (short) -1, 0, 0);
			drawHud(g, 369, 0, 345);
			drawLabel(g, 367, exitList, 2, 0);
			if (playerLabel != null) {
				drawText(g, playerLabel, exitList, 3, 0);
			}
			drawLabel(g, 398, exitList, 4, 0);
			// Picks one of three labels: level 0 to 4 uses 400, 5 to 9 uses 401, 10 and above 402.
			drawLabel(g, 400 + (level / 5 < 3 ? level / 5 : 2), exitList, 5, 0);
			drawLabel(g, 403, exitList, 6, 0);
			drawNumberCentered(g, brightness, exitList, 7, 0);
			drawLabel(g, 397, exitList, 8, 0);
			drawNumberCentered(g, experience, exitList, 9, 0);
			drawLabel(g, 391, exitList, 10, 0);
			drawNumberCentered(g, level, exitList, 11, 0);
			drawLabel(g, 404, exitList, 12, 0);
			// Only the low five bits are shown, giving 0 to 31.
			drawNumberCentered(g, nodeInfo[2] & 0x1f, exitList, 13, 0);
			drawLabel(g, 405, exitList, 14, 0);
			drawNumberCentered(g, bonusBase, exitList, 15, 0);
			drawLabel(g, 406, exitList, 16, 0);
			drawNumberCentered(g, attackSkill, exitList, 17, 0);
			drawLabel(g, 407, exitList, 18, 0);
			drawNumberCentered(g, defenseSkill, exitList, 19, 0);
			drawLabel(g, 371, exitList, 20, 0);
			drawNumberCentered(g, magicSkill, exitList, 21, 0);
			needsRedraw = false;
			break;
		}
		case 5: {
			switch (pendingKey) {
			case -2:
			case -1:
			case 50:
			case 56:
				// 在两个选项之间切换
				blinkState = blinkState > 0 ? (byte) 0 : (byte) 1;
				break;
			default:
			}
			pendingKey = 0;
			if (needsRedraw) {
				if (selectedPage == 0) {
					// The panel is drawn into the back buffer only on a redraw request;
					// drawBackground copies it to the screen every frame.
					drawHud(backGraphics, 341, 345, 341);
				} else {
					drawHud(backGraphics, 342, 345, 342);
				}
				drawLabel(backGraphics, 364, exitList, 4, 0);
				drawLabel(backGraphics, 365, exitList, 2, 4);
				drawLabel(backGraphics, 366, exitList, 3, 4);
				if (selectedPage == 0) {
					// regionData holds four bytes per record and byte 3 is read here. Page 0
					// scales by 8 * 4 / 5, evaluated left to right, so 10 gives 64; page 1
					// multiplies by 8, giving 80.
					hpDisplay = (short) (regionData[selectedStats[selectedIndex * 2] << 2 | 3] * 8 * 4 / 5);
				} else {
					hpDisplay = (short) (regionData[selectedStatsAlt[selectedIndex * 2] << 2 | 3] * 8);
				}
				needsRedraw = false;
			}
			drawBackground();
			if ((animState[0] & 7) != 1) {
				animState[0] = 1;
			}
			if (selectedPage == 0) {
				drawScoreLine(g, (short) regionData[selectedStats[selectedIndex * 2] << 2],
						(short) selectedStats[selectedIndex * 2 + 1], 0, 0);
			} else {
				drawScoreLine(g, (short) regionData[selectedStatsAlt[selectedIndex * 2] << 2],
						(short) selectedStatsAlt[selectedIndex * 2 + 1], 0, 0);
			}
			drawNumberCentered(g, hpDisplay, exitList, 2, 6);
			drawNumberCentered(g, scoreDisplay, exitList, 3, 6);
			drawNumberCentered(g, cursorStep, exitList, 5, 0);
			drawLabel(g, statDisplay, exitList, 6, 0);
			drawScrollList(g, textData, labelWidths, textScroll, toRect(exitList, 7), 0, false);
			cursorCol = getEntryX2(optionData, blinkState);
			cursorRow = getEntryY2(optionData, blinkState);
			// Cleared so drawCursor does not return early on this screen.
			autoSolve = false;
			drawCursor();
			break;
		}
		case 6:
			drawMain(g);
			break;
		case 7:
		case 11: {
			if (!needsRedraw && pendingKey == 0) {
				break;
			}
			drawBackground();
			drawHud(g, 396, 0, 0);
			drawLabel(g, 348, listData2, 0, 0);
			// The rounded-up average of the two entry coordinates plus 2: 4 and 9 give 7 + 2 = 9.
			cursorCol = (getEntryX1(listData2, 0) + getEntryX2(listData2, 0) + 1) / 2 + 2;
			cursorRow = getEntryY2(listData2, 0);
			drawCursor();
			if (useAltLabel) {
				textScroll = drawScrollList(g, altLabel, labelWidths, textScroll, toRect(exitList, 1), 5, true);
			} else {
				textScroll = drawScrollList(g, textData, labelWidths, textScroll, toRect(exitList, 1), 5, true);
			}
			needsRedraw = false;
			pendingKey = 0;
			break;
		}
		case 8: {
			drawHud(g, 337, 0, 343);
			short[] tabs = { 0, 4, 9, 15 };
			drawScrollList(g, "星河乐园更多游戏：g.example", tabs, (short) 0, toRect(exitList, 1), 5, false);
			break;
		}
		case 9:
			if (needsRedraw) {
				// Refreshes the back buffer before the early exit below, so it is current whenever
				// it is next copied.
				drawHud(backGraphics, 336, 0, 343);
			}
			if (!needsRedraw && pendingKey == 0) {
				break;
			}
			drawBackground();
			textScroll = drawScrollList(g, textData, labelWidths, textScroll, toRect(exitList, 1), 0, true);
			needsRedraw = false;
			pendingKey = 0;
			break;
		case 10:
			updateOptions();
			drawBackground();
			drawCursor();
			break;
		case 13: {
			cycleSelection(listData2.length / 4, listData2);
			drawLabel(g, 380, listData2, 0, 0);
			drawLabel(g, 372, listData2, 1, 0);
			drawLabel(g, 373, listData2, 2, 0);
			doNothing();
			drawStatusBar(g, 0, 343);
			drawCursor();
			break;
		}
		case 14:
			updateList();
			break;
		case 15: {
			cycleSelection(listData2.length / 4, listData2);
			drawLabel(g, 385, listData2, 0, 0);
			drawLabel(g, 386, listData2, 1, 0);
			drawLabel(g, 371, listData2, 2, 0);
			drawLabel(g, 392, listData2, 3, 0);
			drawLabel(g, 388, listData2, 4, 0);
			drawLabel(g, 387, listData2, 5, 0);
			drawLabel(g, 346, listData2, 6, 0);
			doNothing();
			drawCursor();
			break;
		}
		case 16: {
			if (needsRedraw) {
				drawHud(backGraphics, 380, 0, 345);
				drawLabel(backGraphics, statDisplay, exitList, 2, 0);
			}
			drawBackground();
			if (needsRedraw) {
				needsRedraw = false;
			}
			drawScoreLine(g, iconX, iconY, 0, 0);
			int[] rect = toRect(exitList, 3);
			textScroll = drawScrollList(g, textData, labelWidths, textScroll, rect, 0, true);
			// Uses the same rect and scroll value as the first list, so both texts move together.
			drawScrollList(g, altLabel, altLabelWidths, textScroll, rect, 2, false);
			break;
		}
		case 17:
			drawList(g, 392, subByteArray(entryData, entryId(0), entryValue(0), 2), levelData, recordStride);
			break;
		case 18:
			drawList(g, 371, subByteArray(entryData, entryId(2), entryValue(2), 2), regionData, (byte) 4);
			break;
		case 19: {
			cycleSelection(listData2.length / 4, listData2);
			drawLabel(g, bossKind == 17 ? 384 : 380, listData2, 0, 0);
			drawLabel(g, bossKind == 18 && variantKind == 6 ? 395 : bossKind == 17 ? 383 : 381, listData2, 1, 0);
			drawLabel(g, 382, listData2, 2, 0);
			doNothing();
			drawCursor();
			break;
		}
		case 20: {
			cycleSelection(listData2.length / 4, listData2);
			drawLabel(g, 389, listData2, 0, 0);
			drawLabel(g, 333, listData2, 1, 0);
			drawLabel(g, 390, listData2, 2, 0);
			doNothing();
			drawStatusBar(g, 0, 338);
			drawCursor();
			break;
		}
		case 21:
			drawHud(g, 388, 0, 345);
			textScroll = drawScrollList(g, altLabel, altLabelWidths, textScroll, toRect(exitList, 1), 0, true);
			break;
		case 22: {
			if (needsRedraw) {
				setClipRect(g, SCREEN_RECT);
				g.setColor(0);
				g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				drawBackground();
				drawHud(g, 396, 0, 0);
				drawLabel(g, 353, listData2, 0, 0);
				drawLabel(g, 354, listData2, 1, 0);
			}
			if (needsRedraw || pendingKey != 0) {
				switch (pendingKey) {
				case -4:
				case -3:
				case 52:
				case 54:
					// Codes 52 and 54 are the characters 4 and 6; any of these keys flips between
					// the two entries.
					cursorBlink = cursorBlink == 0 ? 1 : 0;
					break;
				default:
				}
			}
			cursorCol = (getEntryX1(listData2, cursorBlink) + getEntryX2(listData2, cursorBlink) + 1) / 2 + 1;
			cursorRow = getEntryY2(listData2, cursorBlink);
			drawCursor();
			textScroll = drawScrollList(g, textData, labelWidths, textScroll, toRect(exitList, 1), 5, true);
			pendingKey = 0;
			break;
		}
		case 23: {
			cycleSelection(listData2.length / 4, listData2);
			if (needsRedraw) {
				drawClippedImage(g, 2, 120, 40, 1, SCREEN_RECT);
				drawHud(g, 350, 350, 0);
				drawLabel(g, 399, exitList, 2, 0);
				drawLabel(g, 405, exitList, 3, 0);
				drawLabel(g, 406, exitList, 4, 0);
				drawLabel(g, 407, exitList, 5, 0);
				drawLabel(g, 371, exitList, 6, 0);
				drawNumberCentered(g, bonusBase, listData2, 0, 0);
				drawNumberCentered(g, attackSkill, listData2, 1, 0);
				drawNumberCentered(g, defenseSkill, listData2, 2, 0);
				drawNumberCentered(g, magicSkill, listData2, 3, 0);
			}
			// A lastActionTime of 0 disarms this; otherwise the screen moves to state 0 half a
			// second after it was set.
			if (lastActionTime != 0L && System.currentTimeMillis() - lastActionTime > 500L) {
				nextState = 0;
			}
			drawCursor();
			break;
		}
		case 24: {
			drawSprite(g, 272, 120, (getEntryY2(exitList, 0) - 2) * 8, 0, screenRect);
			drawStatusBar(g, 0, 394);
			// When set, altLabel is shown instead of textData.
			if (altLabel != null) {
				textScroll = drawScrollList(g, altLabel, labelWidths, textScroll, toRect(exitList, 0), 1, true);
				break;
			}
			textScroll = drawScrollList(g, textData, labelWidths, textScroll, toRect(exitList, 0), 1, true);
			break;
		}
		case 25: {
			drawSprite(g, 273, 120, (getEntryY2(exitList, 0) - 2) * 8, 0, screenRect);
			drawStatusBar(g, 0, 394);
			textScroll = drawScrollList(g, textData, labelWidths, textScroll, toRect(exitList, 0), 1, true);
			break;
		}
		default:
			break;
		}
	}

	public static final void doNothing() {
	}

	// 按位拆分整数，高位在前
	public static byte[] toDigits(int value) {
		byte[] digits = new byte[7];
		int count = 0;
		// Negative input skips the loop and returns an empty array, while 0 returns a single 0
		// digit. The buffer holds seven digits, so value must stay below 10,000,000.
		for (int place = 1; place <= value; place *= 10) {
			digits[count++] = (byte) ((value % (place * 10)) / place);
		}
		byte[] result = new byte[(value == 0 ? 1 : count)];
		// Reverses the collected digits: 305 is gathered as 5, 0, 3 and returned as 3, 0, 5.
		for (int place = 0; place < count; place++) {
			result[place] = digits[count - place - 1];
		}
		return result;
	}

	public static void drawSplash() {
		if (loadProgress >= 0) {
			g.setColor(0x252525);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		}
		if (logoImage == null) {
			try {
				logoImage = Image.createImage("/logo.png");
			} catch (IOException ioe) {
			}
			lastActionTime = System.currentTimeMillis();
		}
		if ((System.currentTimeMillis() - lastActionTime) <= 2000L && showLogo) {
			g.setColor(-1);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			// The shift binds looser than the subtraction, so this is (240 - width) / 2 and (320 -
			// height) / 2, which centres the logo on the screen.
			g.drawImage(logoImage, 240 - logoImage.getWidth() >> 1, 320 - logoImage.getHeight() >> 1, 0);
		} else {
			showLogo = false;
			drawClippedImage(g, splashStage, 120, 160 - loadImage(splashStage).getHeight() / 2, 1, screenRect);
		}

		// 加载进度条
		if (loadProgress >= 0) {
			g.setClip(9, 304, 223, 7);
			g.setColor(-1);
			g.drawRect(9, 304, 221, 6);
			g.setColor(0x636DBC);
			// Each step is 18 pixels; at 12 the fill is 216 pixels, inside the 221-pixel frame.
			g.fillRect(10, 305, 18 * loadProgress, 5);
		}
		// Four seconds after the logo request, splash image 0 and the logo are released; three
		// seconds after that, splash image 1 is released and the progress bar starts at 0.
		if ((System.currentTimeMillis() - lastActionTime) >= 4000L && splashStage == 0) {
			releaseImage(0);
			logoImage = null;
			splashStage = 1;
			lastActionTime = System.currentTimeMillis();
		}
		if ((System.currentTimeMillis() - lastActionTime) >= 3000L && splashStage == 1) {
			releaseImage(1);
			splashStage = 2;
			loadProgress = 0;
		}
		if (loadProgress >= 12) {
			lastActionTime = 0L;
			menuVariant = (byte) (recordExists("G") ? 1 : 0);
			// The rows start at text 333 when a "G" record exists and at text 334 otherwise.
			menuIndex = 2 - menuVariant;
			nextState = 1;
			SoundPlayer.playEffect(0);
		}
	}

	private static void resetScreen() {
		setClipRect(g, screenRect);
		g.setColor(0xFFFFFF);
		// The smaller second fill leaves a 2-pixel white border around a black panel.
		g.fillRect(8, 16, 224, 288);
		g.setColor(0x00);
		g.fillRect(10, 18, 220, 284);
		drawTextById(g, 304, 120, 160, 5, SCREEN_RECT);
		nextState = 0;
		// Reset to -1 so the next selection is not compared with a stale one.
		lastSelectedRow = -1;
		lastSelectedCol = -1;
	}

	private static final void drawBackground() {
		drawMap(0, 0);
	}

	static void setPlayerLabel(String title) {
		playerLabel = title;
		// A null title is replaced before saving, so playerLabel is never null after this call.
		if (playerLabel == null) {
			playerLabel = "空";
		}
		saveGame();
		nextState = 0;
	}

	private static final void drawMap(int offsetX, int offsetY) {
		setClipRect(g, screenRect);
		// The sub-cell part of the scroll plus whole cells from columnCursor or mapTileY; the
		// vertical offset also removes marginX.
		int drawX = offsetX + scrollX % cellWidth + columnCursor * cellWidth;
		int drawY = offsetY + scrollY % cellHeight + mapTileY * cellHeight - marginX;
		switch (screenState) {
		case 0:
			g.drawImage(backBuffer, -drawX, -drawY, 0);
			// A map that fits the 240 by 320 screen needs one copy; larger maps draw the buffer
			// again shifted by its width, its height and both, so the area past its edge is
			// covered from its start.
			if (mapColumns * cellWidth <= 240 && mapRows * cellHeight <= 320) {
				break;
			}
			g.drawImage(backBuffer, backBuffer.getWidth() - drawX, -drawY, 0);
			g.drawImage(backBuffer, -drawX, backBuffer.getHeight() - drawY, 0);
			g.drawImage(backBuffer, backBuffer.getWidth() - drawX, backBuffer.getHeight() - drawY, 0);
			break;
		case 6:
			g.clipRect(0, 8, 240, 304);
			g.drawImage(backBuffer, -drawX, -drawY, 0);
			break;
		default:
			// Other screens show the buffer unscrolled, clipped to the map area at marginY,
			// marginX.
			g.clipRect(marginY, marginX, mapColumns * cellWidth, mapRows * cellHeight);
			g.drawImage(backBuffer, marginY, marginX, 0);
			break;
		}
	}

	public static void drawCursor() {
		if (autoSolve) {
			return;
		}
		int col = cursorCol;
		int row = cursorRow;
		int x;
		int y;
		if (screenState != 10 && screenState != 5 && screenState != 0) {
			if (screenState == 6) {
				x = cellX(col, row) + 14;
				y = cellY(row) + 15;
			} else {
				x = col * cellWidth + cellWidth / 2 - getFrameWidth(117) + 3;
				y = row * cellHeight - cellHeight / 2 + 2;
			}
		} else {
			x = col * cellWidth + cellWidth / 2;
			y = row * cellHeight + cellHeight / 2;
			// The position is worked out first, but nothing is drawn while flagLoaded or pathDone
			// is set.
			if (flagLoaded || pathDone) {
				return;
			}
		}
		// && binds tighter than ||, so either condition alone selects frame 115, drawn 7 pixels
		// higher.
		if (screenState == 17 && pendingAction2 != -1 || screenState == 6 && hasFlagged) {
			drawFrame(g, 115, x + marginY, y - 7 + marginX, 1, screenRect);
		} else if (screenState == 6 && isRanged(nodeCounts[selectedIndex2 * 2])) {
			drawFrame(g, 302, x + marginY, y + marginX - getFrameHeight(302) / 2, 1, screenRect);
		} else {
			drawFrame(g, 117, x + marginY, y + marginX, 0, screenRect);
		}
	}

	private static byte[] menuData = new byte[0];
	private static byte[] optionCursors = new byte[0];
	public static int mainMenuSelection = 0;
	static boolean pendingAction = false;

	/**
	 * Draws one node at its grid cell, or at the moving cursor position when it is the node at
	 * currentLevel. Nodes with image id -1 or lying outside the 240x320 screen are skipped.
	 */
	public static final void drawItem(Graphics graphics, short nodeIndex, int variant) {
		int originX = -scrollX + cellWidth / 2;
		int originY = -scrollY + cellHeight + marginX;
		short imageId = nodeInfo[nodeIndex * 4 + 3];
		if (nodeIndex == nodeOrder[currentLevel]) {
			moveUnit(nodeIndex);
		}
		int flip = 0;
		int x;
		int y;
		if (nodeIndex == nodeOrder[currentLevel]) {
			x = originX + cursorX;
			y = originY + cursorY;
			if (currentLevel != 0 && flagLoaded) {
				// Faces toward the next (col, row) pair of the path when one exists, else toward
				// the current pair; path columns are scaled by 16 here. Equal x keeps flip at 0.
				if (pathIndex + 2 < pathBuffer.length) {
					if (cursorX > pathBuffer[pathIndex + 2] * 16) {
						flip = 1;
					} else if (cursorX < pathBuffer[pathIndex + 2] * 16) {
						flip = 0;
					}
				} else if (pathIndex < pathBuffer.length) {
					if (cursorX > pathBuffer[pathIndex] * 16) {
						flip = 1;
					} else if (cursorX < pathBuffer[pathIndex] * 16) {
						flip = 0;
					}
				}
			}
		} else {
			x = originX + nodeColumn(nodeIndex) * cellWidth;
			y = originY + nodeRow(nodeIndex) * cellHeight;
		}
		if (imageId != -1 && x > -cellWidth && y > -cellHeight && x < 240 && y < 320) {
			drawAnimatedSprite(graphics, imageId, x, y, variant, flip, screenRect);
		}
	}

	/**
	 * Cycles currentLevel, wrapping to 0, until it reaches an owned node whose state is nonzero.
	 * The recursion only stops if at least one such node exists.
	 */
	public static void selectNext() {
		currentLevel++;
		if (currentLevel >= ownedNodes.length) {
			currentLevel = 0;
		}
		short nodeIndex = nodeOrder[currentLevel];
		if (nodeCost(nodeIndex) != 0 && indexOfShort(nodeIndex, ownedNodes) != -1) {
			cursorX = (short) (nodeColumn(nodeIndex) * cellWidth);
			cursorY = (short) (nodeRow(nodeIndex) * cellHeight);
			bonus2 = 0;
			flagLoaded = false;
			pathDone = false;
			// Node 0 rebuilds the reachability grid and, if a cell was picked before, recomputes
			// the path from node 0's cell to that cell.
			if (nodeIndex == 0) {
				gridState = buildReachabilityGrid(baseGrid);
				sortByKeys();
				pathDone = true;
				needsRedraw = true;
				if (lastSelectedRow != -1 && lastSelectedCol != -1) {
					pathDirty = true;
					pathBuffer = findPath(baseGrid, gridState, nodeColumn((short) 0), nodeRow((short) 0), lastSelectedRow, lastSelectedCol);
				}
			}
		} else {
			selectNext();
		}
	}

	/**
	 * Steps to the next unit with a positive count, skipping skipNode once. Needs at least one
	 * unit with a positive count, or the recursion never ends.
	 */
	public static final void advanceCursor() {
		selectedIndex2++;
		if (selectedIndex2 >= enemyTypes.length) {
			// Wrapping past the last unit starts a fresh round: a new zeroed listData drops every
			// mark made in the previous round.
			listData = new byte[enemyTypes.length + 1];
			wrapped = true;
			selectedIndex2 = 0;
		}
		if (nodeCounts[selectedIndex2 * 2 + 1] <= 0) {
			advanceCursor();
			return;
		}
		if (skipNode == selectedIndex2) {
			skipNode = -1;
			advanceCursor();
			return;
		}
		currentLevel = selectedIndex2 < entryValue(0) ? (short) 0 : mode;
		cursorCol = unitPositions[selectedIndex2 * 2];
		cursorRow = unitPositions[selectedIndex2 * 2 + 1];
		scrollX3 = (short) cellX(cursorCol, cursorRow);
		scrollY3 = (short) cellY(cursorRow);
		sortByLookup();
		dirty2 = true;
	}

	public static final void drawNodes(Graphics graphics, int originX, int originY, boolean selected, boolean hideBase, int[] clip) {
		for (int idx = 0; idx <= enemyTypes.length - 1; idx++) {
			short nodeIndex = enemyTypes[idx];
			// Units with no count left are still drawn while their low three animState bits are
			// nonzero, so a dying animation can finish.
			if (nodeCounts[nodeIndex * 2 + 1] > 0 || (animState[nodeIndex] & 7) != 0) {
				byte scale = levelData[nodeCounts[nodeIndex * 2] * recordStride + 2];
				byte imageId = levelData[nodeCounts[nodeIndex * 2] * recordStride];
				// Default facing: units below entryValue(0) face 0, the rest face 1. Equal x
				// positions leave the current facing.
				int facing = nodeIndex < entryValue(0) ? 0 : 1;
				if (nodeIndex == selectedIndex2) {
					if (selected) {
						if (flagLoaded) {
							if (pathIndex + 2 < pathBuffer.length) {
								if (scrollX3 > cellX(pathBuffer[pathIndex + 2], pathBuffer[pathIndex + 2 + 1])) {
									facing = 1;
								} else if (scrollX3 < cellX(pathBuffer[pathIndex + 2], pathBuffer[pathIndex + 2 + 1])) {
									facing = 0;
								}
							} else if (pathIndex < pathBuffer.length) {
								if (scrollX3 > cellX(pathBuffer[pathIndex], pathBuffer[pathIndex + 1])) {
									facing = 1;
								} else if (scrollX3 < cellX(pathBuffer[pathIndex], pathBuffer[pathIndex + 1])) {
									facing = 0;
								}
							}
						}
						if (actionTaken && hoverNode != 100) {
							if (scrollX3 > cellX(unitPositions[hoverNode * 2], unitPositions[hoverNode * 2 + 1])) {
								facing = 1;
							} else if (scrollX3 < cellX(unitPositions[hoverNode * 2], unitPositions[hoverNode * 2 + 1])) {
								facing = 0;
							}
						}
						if ((animState[nodeIndex] & 7) == 0 && flagLoaded) {
							animState[nodeIndex] = 1;
						}
						// The label is the count divided by the record's scale, rounded up. For
						// example, count 25 and scale 10 shows 3.
						drawNodeIcon(graphics, imageId, scrollX3 + 14, scrollY3 + 30, (nodeCounts[nodeIndex * 2 + 1] + scale - 1) / scale, facing, true, nodeIndex, hideBase, clip);
					}
				} else {
					drawNodeIcon(graphics, imageId, cellX(unitPositions[nodeIndex * 2], unitPositions[nodeIndex * 2 + 1]) + 14, cellY((int) unitPositions[nodeIndex * 2 + 1]) + 30, (nodeCounts[nodeIndex * 2 + 1] + scale - 1) / scale, facing, false, nodeIndex, hideBase, clip);
				}
			}
		}
	}

	public static void drawNodeIcon(Graphics graphics, int imageId, int x, int y, int cells, int facing, boolean selected, int nodeIndex, boolean hideBase, int[] clip) {
		if (!hideBase) {
			drawAnimatedSprite(graphics, imageId, x, y - 6 + marginX, nodeIndex, facing, clip);
			if (selected) {
				setClipRect(graphics, clip);
				graphics.setColor(130816);
				graphics.drawArc(x - 10, y - 6 - 6 + marginX, 21, 6, 120, 300);
			}
		}
		if (!flagLoaded && cells > 0) {
			byte[] digits = toDigits(cells);
			String text = String.valueOf(cells);
			setClipRect(graphics, clip);
			int labelX = x - (facing == 0 ? 5 : -4);
			y -= 17;
			int labelWidth = 1 + (digits[0] == 1 ? 6 : 6) * text.length();
			// Shifts the label left so it stays inside the 240-pixel width. For example, labelX
			// 230 with width 13 gives 230 + 13 + 1 = 244, so the shift is -4.
			int shift = labelX + labelWidth + 1 > 240 ? 240 - labelX - labelWidth - 1 : 0;
			graphics.clipRect(labelX - 1 + shift, y - (1 + getLineHeight()), labelWidth + 2, 1 + getLineHeight());
			graphics.setColor(selected ? 8261648 : facing == 1 ? 0 : 1317518);
			graphics.fillRect(labelX - 1 + shift, y - (1 + getLineHeight()), labelWidth + 2, 1 + getLineHeight());
			drawStyledText(graphics, text, 0, text.length(), labelX + shift, y, 8, clip);
		}
	}

	/**
	 * Checks whether either side has been cleared and switches to the matching end screen.
	 * Otherwise it resolves the pending hover and moves to the next unit.
	 */
	public static void handleSelection() {
		if (pendingAction) {
			pendingAction = false;
			if (mode == 341) {
				menuVariant = (byte) (recordExists("G") ? 1 : 0);
				requestScreen(309, (short) 1, (byte) 1);
			} else {
				for (int idx = 0; idx < ownedNodes.length; idx++) {
					if (ownedNodes[idx] == mode) {
						ownedNodes[idx] = -1;
					}
				}
				drainSlots(1);
				refreshObject(mode);
				brightness += 15 * ((nodeInfo[mode * 4] >> 5 & 7) + 1);
				maxHealth += 100 * ((nodeInfo[mode * 4] >> 5 & 7) + 1);
				currentLevel = startNode;
				if (currentLevel != 0) {
					selectNext();
				}
				requestScreen(310, (short) 0, (byte) 1);
			}
			return;
		}
		short count = entryValue(0);
		// With no units below entryValue(0), state 25 is chosen at once.
		if (count == 0) {
			menuVariant = (byte) (recordExists("G") ? 1 : 0);
			menuIndex = 2 - menuVariant;
			nextState = 25;
			bossKind = 1;
			SoundPlayer.playEffect(2);
			labelWidths = wrapLines(substringRange(textData, textOffsets[311], 1, textOffsets[312] - textOffsets[311]), textOffsets[311], 184);
			return;
		}
		// Units below count form one side and the rest the other. A side is only cleared when none
		// of its units has a count left and none is still animating.
		for (int idx = 0; idx < enemyTypes.length; idx++) {
			if (nodeCounts[idx * 2 + 1] <= 0) {
				int allClear = 1;
				if (idx < count) {
					for (int j = 0; j < count; j++) {
						if (nodeCounts[j * 2 + 1] > 0 || (animState[j] & 7) != 0) {
							allClear = 0;
						}
					}
					if (allClear != 0) {
						menuVariant = (byte) (recordExists("G") ? 1 : 0);
						menuIndex = 2 - menuVariant;
						canMove = true;
						nextState = 25;
						bossKind = 1;
						SoundPlayer.playEffect(2);
						labelWidths = wrapLines(substringRange(textData, textOffsets[311], 1, textOffsets[312] - textOffsets[311]), textOffsets[311], 184);
						return;
					}
				} else {
					for (int j = count; j <= enemyTypes.length - 1; j++) {
						if (nodeCounts[j * 2 + 1] > 0 || (animState[j] & 7) != 0) {
							allClear = 0;
						}
					}
					if (allClear != 0) {
						for (int j = 0; j < ownedNodes.length; j++) {
							if (ownedNodes[j] == mode) {
								ownedNodes[j] = -1;
							}
						}
						short[] merged = drainSlots(1);
						refreshObject(mode);
						// Reward grows with bits 5..7 of the node's first info entry. For example,
						// a value of 0x40 gives tier 2, so brightness rises by 45 and maxHealth by
						// 300.
						brightness += 15 * ((nodeInfo[mode * 4] >> 5 & 7) + 1);
						maxHealth += 100 * ((nodeInfo[mode * 4] >> 5 & 7) + 1);
						currentLevel = startNode;
						autoSolve = true;
						// Sum the counts of equal kinds into (kind, count) pairs
						short[] unique = new short[0];
						// merged holds (kind, count) pairs. Equal kinds are folded into the first
						// pair seen with that kind, so unique lists each kind once.
						for (int j = 0; j < merged.length / 2; j++) {
							int found = 0;
							if (j > 0) {
								for (int k = 0; k < unique.length / 2; k++) {
									if (unique[k * 2] == merged[j * 2]) {
										found = 1;
										unique[k * 2 + 1] += merged[j * 2 + 1];
										break;
									}
								}
							}
							if (found == 0) {
								unique = insertShorts(unique, new short[] {merged[j * 2], merged[j * 2 + 1]}, unique.length, 1, 0);
							}
						}
						altLabel = substringRange(textData, textOffsets[310], 1, textOffsets[311] - textOffsets[310]);
						// The label is text 310 followed by one "name count" line per kind. With
						// no kinds it only gains a trailing space.
						if (unique.length == 0) {
							altLabel = new StringBuffer().append(altLabel).append(" ").toString();
						} else {
							for (int j = 0; j < unique.length / 2; j++) {
								altLabel = new StringBuffer().append(altLabel).append("\n").toString();
								byte kind = levelData[unique[j * 2] * recordStride + 1];
								altLabel = concatStrings(altLabel, substringRange(textData, textOffsets[kind], 1, textOffsets[kind + 1] - textOffsets[kind]), altLabel.length(), 1, 0);
								altLabel = new StringBuffer().append(altLabel).append(" ").toString();
								altLabel = new StringBuffer().append(altLabel).append(String.valueOf(unique[j * 2 + 1])).toString();
							}
						}
						// Mode 341 drops the kind summary and shows text 309 instead.
						if (mode == 341) {
							menuVariant = (byte) (recordExists("G") ? 1 : 0);
							menuIndex = 2 - menuVariant;
							currentLevel = 0;
							nextState = 24;
							bossKind = 1;
							SoundPlayer.playEffect(1);
							altLabel = null;
							labelWidths = wrapLines(substringRange(textData, textOffsets[309], 1, textOffsets[310] - textOffsets[309]), textOffsets[309], 184);
						} else {
							nextState = 24;
							bossKind = 0;
							SoundPlayer.playEffect(1);
							labelWidths = wrapLines(altLabel, 0, 160);
						}
						return;
					}
				}
			}
		}
		// hoverNode 100 means no target. A target still holding a count is resolved at most once
		// per round, because listData marks it with 2.
		if (hoverNode != 100 && !actionTaken && holdNode == -1 && ((animState[hoverNode] & 7) == 0 && (animState[selectedIndex2] & 7) == 0 || nodeCounts[hoverNode * 2 + 1] <= 0)) {
			if (nodeCounts[hoverNode * 2 + 1] > 0 && listData[hoverNode] == 0) {
				listData[hoverNode] = 2;
				resolveCombat(hoverNode, selectedIndex2, 2);
			}
			hoverNode = 100;
			advanceCursor();
			highlightReachable();
		}
	}

	public static void drawMarker(Graphics graphics, byte col, byte row, int offsetX, int offsetY, int kind) {
		// Marker sprites start at 249 when baseValue exceeds 1 and kind is not 2, and at 246
		// otherwise; the kind is then added.
		drawSprite(graphics, (baseValue > 1 && kind != 2 ? 249 : 246) + kind, cellX(col, row) + offsetX, 30 + cellY((int) row) + offsetY, 0, SCREEN_RECT);
	}

	public static void drawGrid(Graphics graphics) {
		for (byte col = 0; col < gridState.length; col++) {
			for (byte row = 0; row < gridState[0].length; row++) {
				if (gridState[col][row] > 0) {
					drawMarker(graphics, col, row, 0, 0, 1);
				}
			}
		}
	}

	/**
	 * Path steps are only drawn when nothing is loaded, the path is not done and the level is 0. A
	 * dirty path rebuilds the grid once after drawing.
	 */
	private static final void drawPath(Graphics graphics) {
		if (!flagLoaded && !pathDone && currentLevel == 0) {
			if (pathBuffer != null) {
				for (int idx = 0; idx <= pathBuffer.length / 2 - 1; idx++) {
					drawPathNode(graphics, pathBuffer, idx, nodeCost(currentLevel) - bonus2, nodeCost(currentLevel));
				}
			}
			if (pathDirty) {
				pathDirty = false;
				gridState = buildReachabilityGrid(baseGrid);
			}
			return;
		}
	}

	public static void drawPathNode(Graphics graphics, byte[] path, int idx, int startIdx, int total) {
		int x = pathBuffer[idx * 2] * cellWidth - scrollX + cellWidth / 2;
		int y = pathBuffer[idx * 2 + 1] * cellHeight - scrollY + marginX + (cellHeight - 10) / 2;
		if (x < -cellWidth || y < -cellHeight || x > 240 || y > 320) {
			return;
		}
		// Steps before startIdx use the first frame set; later steps use the set 5 frames higher.
		int offset = idx < startIdx ? 0 : 5;
		if (path.length / 2 - 1 == idx) {
			drawFrame(graphics, 229 + offset, x, y, 5, screenRect);
			graphics.setColor(0);
			setClipRect(graphics, screenRect);
			if (y < 298 - 2 * cellHeight + getLineHeight()) {
				graphics.clipRect(x - 1, y + 6 + cellHeight - getLineHeight(), 13, getLineHeight());
				graphics.fillRect(x - 1, y + 6 + cellHeight - getLineHeight(), 13, getLineHeight());
				drawTextById(graphics, 379, x, y + 6 + cellHeight, 8, screenRect);
				// Number of turns rounded up, that is (steps + bonus2) / total. For example, 7
				// steps, bonus2 0 and total 3 give (7 + 0 + 2) / 3 = 3.
				String text = String.valueOf((pathBuffer.length / 2 + bonus2 + total - 1) / total);
				drawStyledText(graphics, text, 0, text.length(), x + cellWidth / 2, y + 6 + cellHeight, 8, screenRect);
			}
		} else {
			int tint = 0;
			int nextX = pathBuffer[idx * 2 + 2] * cellWidth - scrollX + cellWidth / 2;
			int nextY = pathBuffer[idx * 2 + 3] * cellHeight - scrollY + marginX + (cellHeight - 10) / 2;
			// Arrow frame follows the direction to the next step. A step that moves on both axes
			// or not at all gets tint 0.
			if (nextX == x && nextY < y) {
				tint = 226 + offset;
			} else if (nextX == x && nextY > y) {
				tint = 225 + offset;
			} else if (nextX < x && nextY == y) {
				tint = 228 + offset;
			} else if (nextX > x && nextY == y) {
				tint = 227 + offset;
			}
			drawFrame(graphics, tint, x, y, 5, screenRect);
		}
	}

	public static final void drawHud(Graphics graphics, int labelId, int x, int y) {
		if (labelId != -1) {
			drawLabel(graphics, labelId, optionData, 0, 0);
		}
		// Screen 18 shows bonus instead of maxHealth. The listed screens show no number.
		if (screenState == 18) {
			drawNumberCentered(graphics, bonus, optionData, 1, 0);
		} else if (screenState != 21 && screenState != 8 && screenState != 12 && screenState != 10 && screenState != 9 && screenState != 7 && screenState != 11 && screenState != 22) {
			drawNumberCentered(graphics, maxHealth, optionData, 1, 0);
		}
		drawStatusBar(graphics, x, y);
	}

	public static void drawStatusBar(Graphics graphics, int left, int right) {
		// The status bar covers the bottom 16 pixels, from y 304 to 320.
		graphics.setClip(0, 304, 240, 16);
		graphics.setColor(3544320);
		graphics.fillRect(0, 304, 240, 16);
		if (left != 0) {
			drawGlyph(graphics, left, 2, 306);
		}
		if (right != 0) {
			drawGlyph(graphics, right, 216, 307);
		}
	}

	static void drawGlyph(Graphics graphics, int id, int x, int y) {
		// Each iconRanges entry maps a range of ids to one strip image named after its first id,
		// loaded on first use. Ids outside every range draw nothing.
		for (int idx = 0; idx < iconRanges.length; idx++) {
			if (id >= iconRanges[idx][0] && id <= iconRanges[idx][1]) {
				if (iconImages[idx] == null) {
					try {
						iconImages[idx] = Image.createImage(new StringBuffer().append("/").append(iconRanges[idx][0]).append(".png").toString());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Glyphs are 12-pixel cells within the strip. The clip shows only this id's cells,
				// and the image is shifted left past the cells of earlier ids.
				graphics.setClip(x, y, (textOffsets[id + 1] - textOffsets[id]) * 12, 12);
				graphics.drawImage(iconImages[idx], x - (textOffsets[id] - textOffsets[iconRanges[idx][0]]) * 12, y, 0);
				return;
			}
		}
	}

	private static final void updateMenu() {
		// A saved game adds a sixth entry. Keys -1/50 move up and -2/56 move down, clamped at
		// both ends. A pendingKey of 0 changes nothing.
		menuRows = 5 + menuVariant;
		if (pendingKey != -1 && pendingKey != 50) {
			if ((pendingKey == -2 || pendingKey == 56) && cursorBlink < menuRows - 1) {
				cursorBlink++;
			}
		} else if (cursorBlink > 0) {
			cursorBlink--;
		}
		pendingKey = 0;
		cursorRow = getEntryY2(listData2, cursorBlink);
		if (needsRedraw) {
			drawClippedImage(backGraphics, 2, 120, (getEntryY1(listData2, 0) * cellWidth - loadImage(2).getHeight()) / 2, 1, SCREEN_RECT);
			drawAllTiles(new short[] {(short) getEntryX1(listData2, 0), (short) (getEntryY1(listData2, 0) - 1), (short) (getEntryX2(listData2, 4) + 1), (short) (getEntryY2(listData2, 4) + 3)});
			for (int row = 0; row <= menuRows - 1; row++) {
				drawLabel(backGraphics, 332 + menuIndex + row, listData2, row, 0);
			}
			needsRedraw = false;
		}
		setClipRect(screenGraphics, screenRect);
		screenGraphics.drawImage(backBuffer, 0, 0, 0);
	}

	public static void updateOptions() {
		if (pendingKey == -6 || needsRedraw) {
			if (pendingKey == -6) {
				// Each setting owns two adjacent selections. For difficulty and volume, the even
				// one steps down and the odd one steps up, wrapping within 0..2.
				if (menuSelection == 0 || menuSelection == 1) {
					SoundPlayer.setSoundEnabled(!SoundPlayer.isSoundEnabled());
				}
				if (menuSelection == 2 || menuSelection == 3) {
					SoundPlayer.setVibrationEnabled(!SoundPlayer.isVibrationEnabled());
				}
				if (menuSelection == 4) {
					if (difficulty > 0) {
						difficulty--;
					} else {
						difficulty = 2;
					}
				}
				if (menuSelection == 5) {
					if (difficulty < 2) {
						difficulty++;
					} else {
						difficulty = 0;
					}
				}
				if (menuSelection == 6) {
					if (gameSpeed > 0) {
						gameSpeed--;
					} else {
						gameSpeed = 2;
					}
				}
				if (menuSelection == 7) {
					if (gameSpeed < 2) {
						gameSpeed++;
					} else {
						gameSpeed = 0;
					}
				}
				if (menuSelection == 8 || menuSelection == 9) {
					showBattleGrid = !showBattleGrid;
				}
			}
			drawAllTiles(new short[] {(short) getEntryX1(optionData, 2), (short) (getEntryY1(optionData, 2) - 1), (short) getEntryX2(optionData, 10), (short) getEntryY2(optionData, 10)});
			drawLabel(backGraphics, SoundPlayer.isSoundEnabled() ? 353 : 354, optionData, 2, 0);
			drawLabel(backGraphics, SoundPlayer.isVibrationEnabled() ? 353 : 354, optionData, 4, 0);
			drawLabel(backGraphics, 356 + difficulty, optionData, 6, 0);
			drawLabel(backGraphics, 360 + gameSpeed, optionData, 8, 0);
			drawLabel(backGraphics, showBattleGrid ? 353 : 354, optionData, 10, 0);
		}
		if (needsRedraw) {
			drawHud(backGraphics, 335, 344, 343);
			drawLabel(backGraphics, 351, optionData, 1, 0);
			drawLabel(backGraphics, 352, optionData, 3, 0);
			drawLabel(backGraphics, 355, optionData, 5, 0);
			drawLabel(backGraphics, 359, optionData, 7, 0);
			drawLabel(backGraphics, 363, optionData, 9, 0);
			drawClippedImage(backGraphics, 2, 120, 50, 1, SCREEN_RECT);
			needsRedraw = false;
		}
		if (pendingKey != 0) {
			switch (pendingKey) {
				case -2:
				case 56:
					// keyList holds 4 bytes per entry. Unlike the main menu, the option
					// cursor wraps at both ends.
					if (menuSelection < keyList.length / 4 - 1) {
						menuSelection++;
					} else {
						menuSelection = 0;
					}
					break;
				case -1:
				case 50:
					if (menuSelection > 0) {
						menuSelection--;
					} else {
						menuSelection = keyList.length / 4 - 1;
					}
					break;
			}
			pendingKey = 0;
			cursorCol = getEntryX2(keyList, menuSelection);
			cursorRow = getEntryY2(keyList, menuSelection);
		}
	}

	/**
	 * Converts an entry from cells to pixels, with x offset by marginY and y by marginX. For
	 * example, with cellWidth 8, x1 = 2 gives 16 + 176 = 192.
	 */
	public static int[] toRect(byte[] data, int index) {
		return new int[] {
			getEntryX1(data, index) * cellWidth + marginY,
			getEntryY1(data, index) * cellHeight + marginX,
			getEntryX2(data, index) * cellWidth + marginY,
			getEntryY2(data, index) * cellHeight + marginX
		};
	}

	public static short[] toShortRect(byte[] data, int index) {
		return new short[] {
			(short) getEntryX1(data, index),
			(short) getEntryY1(data, index),
			(short) getEntryX2(data, index),
			(short) getEntryY2(data, index)
		};
	}


    private static byte[] doubleType = null;

    static Image[] animPaths = new Image[iconRanges.length];

    static Image imgTensSmall;

    static boolean drawingHeader = false;

    /**
     * Draws a message text; ids inside one of the icon ranges are taken from a pre-rendered image strip.
     * @param msgId : The ID of message text.
     * @param area : Target shape info.
     * @param offset : Offset section of target shape info.
     * @param align : Align type : 4: left, 6: right, otherwise centered.
     */
    public static void drawLabel(Graphics aGraph, int msgId, byte[] area, int offset, int align) {
        for (int i = 0; i < iconRanges.length; i++)
            if (msgId >= iconRanges[i][0] && msgId <= iconRanges[i][1]) {
                if (animPaths[i] == null) {
                    try {
                        short thePngFileIdx = iconRanges[i][0];
                        // The range starting at id 0 is read from "/100.png"; other ranges are
                        // read from their first id.
                        if (thePngFileIdx == 0) thePngFileIdx = 100;
                        animPaths[i] = Image
                                .createImage("/" + thePngFileIdx + ".png");
                    } catch (IOException e) {
                        // A failed load is only printed. The slot stays null, so the next call for
                        // that range loads again.
                        e.printStackTrace();
                    }
                }
                int[] r = toRect(area, offset);
                // Text width is 12 px per character, which needs a textOffsets entry at msgId + 1.
                int strW = (textOffsets[msgId + 1] - textOffsets[msgId]) * 12;
                int offX = (r[2] + r[0] + cellWidth) / 2 - strW / 2, offY = (r[3] + r[1] + cellHeight) / 2 - 6;
                if (align == 4) {
                    offX = r[0] + cellWidth;
                    offY = (r[3] + r[1] + cellHeight) / 2 - 6;
                } else if (align == 6) {
                    offX = r[2] - strW;
                    offY = (r[3] + r[1] + cellHeight) / 2 - 6;
                }
                aGraph.setClip(offX, offY, strW, 12);
                // The strip holds every message of the range side by side. Shifting it left by the
                // characters before msgId puts that message in the clip window; an offset of 3
                // characters moves the image 36 px left.
                aGraph.drawImage(animPaths[i], offX
                        - (textOffsets[msgId] - textOffsets[iconRanges[i][0]]) * 12, offY, 0);
                return;
            }
        drawTextRange(aGraph, textData, textOffsets[msgId], textOffsets[msgId + 1], area, offset, align);
    }

    /**
     * Draws a number with the digit image font, aligned inside a target shape.
     * @param num : Number to show.
     * @param area : Target shape info.
     * @param offset : Offset section of target shape info.
     * @param align : Align type : 4: left, 6: right, otherwise centered.
     */
    public static void drawNumberCentered(Graphics aGraph, int num, byte[] area, int offset, int align) {
        int[] r = toRect(area, offset);
        // Width is estimated at 4 px per digit; the right-aligned case subtracts it so the number
        // ends at r[2].
        int strW = String.valueOf(num).length() * 4;
        int offX = (r[2] + r[0] + cellWidth) / 2 - strW / 2, offY = (r[3] + r[1] + cellHeight) / 2 - 4;
        if (align == 4) {
            offX = r[0] + cellWidth;
            offY = (r[3] + r[1] + cellHeight) / 2 - 4;
        } else if (align == 6) {
            offX = r[2] - strW;
            offY = (r[3] + r[1] + cellHeight) / 2 - 4;
        }
        drawNumber(aGraph, num, offX, offY);
    }

    public static void drawNumber(Graphics aGraph, int num, int offX, int offY) {
        if (imgTensSmall == null) {
            try {
                imgTensSmall = Image.createImage("/num.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // num.png holds the ten digits at equal width. Each digit is drawn dw + 1 px after the
        // previous one, and the strip is shifted so only its digit shows. With a 60 px strip,
        // digit 7 in place 2 draws the image at offX + 14 - 42.
        int dw = imgTensSmall.getWidth() / 10, dh = imgTensSmall.getHeight();
        String strNum = String.valueOf(num);
        int digit;
        for (int i = 0; i < strNum.length(); i++) {
            digit = Integer.parseInt(strNum.substring(i, i + 1));
            aGraph.setClip(offX + i * (dw + 1), offY, dw, dh);
            aGraph.drawImage(imgTensSmall, offX + i * (dw + 1) - dw * digit, offY, 0);
        }
    }

    /**
     * Draw text.
     * @param text : Text data.
     * @param alignRect : Target shape info.
     * @param rectOffset : Offset section of target shape info.
     * @param align : Align type: 4: left, 6: right, otherwise centered.
     */
    public static void drawText(Graphics aGraph, String text, byte[] alignRect, int rectOffset, int align) {
        drawTextRange(aGraph, text, (short) 0, (short) text.length(), alignRect, rectOffset, align);
    }

    /** Draw a range of a text. */
    public static void drawTextRange(Graphics aGraph, String text, short i0, short i1,
                                     byte[] alignRect, int rectOffset,
                                     int align) {
        int[] r = toRect(alignRect, rectOffset);
        if (align == 4) {
            drawStyledText(aGraph, text, i0, i1, r[0] + cellWidth, (r[3] + r[1] + cellHeight) / 2,
                    4, screenRect);
        } else if (align == 6) {
            drawStyledText(aGraph, text, i0, i1, r[2],
                    (r[3] + r[1] + cellHeight) / 2, 6, screenRect);
        } else {
            drawStyledText(aGraph, text, i0, i1, (r[2] + r[0] + cellWidth) / 2,
                    (r[3] + r[1] + cellHeight) / 2, 5, screenRect);
        }
    }

    /** Draw text with a number below it. */
    public static void drawScoreLine(Graphics aGraph, short txtNo, short num, int left, int align) {
        int[] r = toRect(keyList, left);
        drawAnimatedSprite(aGraph, txtNo,
                (r[2] + r[0] + cellWidth) / 2, r[3] + cellHeight - 4,
                align, 0, SCREEN_RECT);
        if (num >= 0) {
            drawNumber(aGraph, num, r[0] + r[2] / 2 - cellWidth / 2,
                    r[3] + cellHeight * 3 / 2 - 2);
        }
    }

    public static void drawAnimatedSprite(Graphics aGraph, int gId, int offX, int offY, int animStateNo, int align,
                                           int[] clip) {
        if (animStateNo == -1) {
            drawSprite(aGraph, gId, offX, offY, align, clip);
            return;
        }

        // packed state: bits 0-2 sequence, bits 3-9 frame counter, bits 10+ forced align
        int prog = animState[animStateNo] & 0x07;
        int frame = (animState[animStateNo] >> 3) & 0x7F;
        int dir = animState[animStateNo] >> 10;
        // A forced align of 1 keeps align 1; any other nonzero value forces 0.
        if (dir != 0) {
            align = dir == 1 ? 1 : 0;
        }
        // Byte 0 of a sequence entry holds ticks per image in its low nibble and image count in
        // its high nibble. For 0x32 that is 2 ticks over 3 images, so frame runs 0..5 and shows
        // the base sprite +0,+0,+1,+1,+2,+2.
        int frames = tileSpawns[gId][prog * 3] & 0x0F;
        int total = tileSpawns[gId][prog * 3] >> 4;
        drawSprite(aGraph, tileSpawns[gId][prog * 3 + 1] + frame / frames, offX, offY, align, clip);

        frame++;
        // When the sequence ends, the counter restarts, byte 2 picks the next sequence and the
        // forced align is dropped.
        if (frame >= total * frames) {
            frame = 0;
            prog = tileSpawns[gId][prog * 3 + 2];
            dir = 0;
        }
        // Repacks the state for the next tick. The frame count must stay within 7 bits, so total *
        // frames may be at most 128; a larger product would carry into the forced-align bits.
        animState[animStateNo] = (short) (prog | frame << 3 | dir << 10);
    }

    protected static final void drawMenu(Graphics aGraph) {
        int menuLen = 7;
        int mainMenuIdx = 413;
        // The menu is a 7-column grid with 5 rows when the menu text is over 28 characters,
        // otherwise 4. The row count is fixed before key handling so wrapping uses it.
        int menuLines = ((textOffsets[mainMenuIdx + 1] - textOffsets[mainMenuIdx]) > 7 * 4) ? 5 : 4;
        if (pendingKey != 0) {
            prevMenuX = menuX;
            prevMenuY = menuY;
            // direction codes -3/-4/-1/-2 or the number keys 4/6/2/8
            switch (pendingKey) {
                case -3:
                case 52:
                    --menuX;
                    if (menuX < 0) {
                        menuX = menuLen - 1;
                    }
                    break;
                case -4:
                case 54:
                    ++menuX;
                    if (menuX > menuLen - 1) {
                        menuX = 0;
                    }
                    break;
                case -1:
                case 50:
                    --menuY;
                    if (menuY < 0) {
                        menuY = menuLines - 1;
                    }
                    break;
                case -2:
                case 56:
                    ++menuY;
                    if (menuY > menuLines - 1) {
                        menuY = 0;
                    }
                    break;
            }
            pendingKey = 0;
        }

        int top = 74, left = 8, bottom = 320;
        int h = getLineHeight();
        int s = (bottom - top - 8) / menuLines - h;
        if (needsRedraw) {
            drawHud(aGraph, 339, 350, 347);
            setClipRect(aGraph, SCREEN_RECT);
            aGraph.setColor(0x000000);
            aGraph.fillRect(left + 2, 42, 220, h + 6);
            if (playerLabel != null) {
                drawStyledText(aGraph, playerLabel, 0, playerLabel.length(),
                        120, 50, 5, screenRect);
            }
            for (int j = 0, a3 = 0, i; j < menuLines; j++) {
                for (i = 0; i < menuLen; i++, a3++) {
                    // a3 runs through the menu text one character per cell, row by row. Columns
                    // sit at 8 + 28 * (i + 1), from 36 to 204.
                    drawText(aGraph, textData.substring(textOffsets[mainMenuIdx]
                            + a3, textOffsets[mainMenuIdx] + a3 + 1), left + 224 * (i + 1) / 8, top, 5, screenRect);
                }
                top += h + s;
            }
            needsRedraw = false;
        } else {
            blinkTicks++;
            setClipRect(aGraph, SCREEN_RECT);
            if (blinkTicks < 10 && playerLabel.length() < 6) {
                aGraph.setColor(0xffffff);
            } else {
                aGraph.setColor(0x000000);
            }
            // The text cursor blinks after playerLabel: white for the first 10 of every 21 ticks,
            // and only while the label is under 6 characters.
            int cursorLineX = 121 + measureText(playerLabel, 0, playerLabel.length()) / 2;
            aGraph.drawLine(cursorLineX, 43, cursorLineX, 53);
            if (blinkTicks > 20) {
                blinkTicks = 0;
            }

            aGraph.setColor(0x0C1C57);
            // In this branch top is still 74 because the row loop did not run, so rows are placed
            // from its start. The old highlight is painted over in the background colour before
            // the new one is drawn.
            aGraph.drawRect(left + 224 * (prevMenuX + 1) / 8 - 7 - 1, top + (h + s) * prevMenuY - 7, 17, 14);
            aGraph.setColor(0xffffff);
            aGraph.drawRect(left + 224 * (menuX + 1) / 8 - 7 - 1, top + (h + s) * menuY - 7, 17, 14);
        }
    }

    public static void sortByKeys() {
        int i;
        short[] keys = new short[ownedNodes.length];
        for (i = 0; i <= ownedNodes.length - 1; i++) {
            // Empty slots (-1) get key 0 and sort among the row-0 nodes.
            keys[i] = (ownedNodes[i] != -1) ? (short) nodeRow(ownedNodes[i]) : (short) 0;
        }
        sortPairs(ownedNodes, keys);
    }

    public static void sortByLookup() {
        int i;
        short[] keys = new short[enemyTypes.length];
        for (i = 0; i <= enemyTypes.length - 1; i++) {
            // The key is the second byte of the unitPositions pair for each type.
            keys[i] = (enemyTypes[i] != -1) ? (short) unitPositions[(enemyTypes[i] << 1) + 1]
                    : (short) 0;
        }
        sortPairs(enemyTypes, keys);
    }

    /** Bubble-sorts the values by their keys, moving both arrays together. */
    public static final void sortPairs(short[] values, short[] keys) {
        int i, j;
        short v, w;
        for (i = 0; i <= values.length - 1; i++) {
            // Swaps only when a key is strictly greater, so equal keys keep their order and the
            // result is ascending. keys must be at least as long as values.
            for (j = values.length - 1; j > i; j--) {
                if (keys[j - 1] > keys[j]) {
                    v = values[j - 1];
                    w = keys[j - 1];
                    values[j - 1] = values[j];
                    keys[j - 1] = keys[j];
                    values[j] = v;
                    keys[j] = w;
                }
            }
        }
    }

    /** Prepares the board state for the current level's node. */
    public static final void resetBoard() {
        animating = true;
        menuVariant = 2;
        stepIndex = stepCount = 0;
        cursorX = (short) (nodeColumn(nodeOrder[currentLevel]) * cellWidth);
        cursorY = (short) (nodeRow(nodeOrder[currentLevel]) * cellHeight);
        // Speed 0 gives 2, 1 gives 4 and 2 gives 8.
        scrollStep = (gameSpeed << 1) + (gameSpeed == 2 ? 4 : 2);

        if (screenState == -1) {
            // With screenState -1, scrolls so the cursor lies one screen of 16 px cells back from
            // the far edge, clamped at 0.
            scrollX = (cursorX - (mapCols - 1) * 16) > 0 ? (cursorX - (mapCols - 1) * 16) : 0;
            scrollY = (cursorY - (mapRows2 - 1) * 16) > 0 ? (cursorY - (mapRows2 - 1) * 16) : 0;
        } else if (savedScrollX == 0 && savedScrollY == 0) {
            cursorCol = (cursorX - scrollX) / cellWidth;
            cursorRow = (cursorY - scrollY) / cellHeight;
        } else {
            cursorCol = cellCol;
            cursorRow = cellRow;
            scrollX = savedScrollX;
            scrollY = savedScrollY;
        }

        gridState = buildReachabilityGrid(baseGrid);

        sortByKeys();

        if (currentLevel == 0) pathDone = true;
    }

    public static void paintGame(Graphics aGraph) {
        // drawingHeader is true only while drawHeader runs, so code it calls can tell it is
        // drawing the header.
        drawingHeader = true;
        drawHeader(343, 338);
        drawingHeader = false;
        int interval = 2;
        drawGlyph(aGraph, 375, 1, interval - 1);
        drawGlyph(aGraph, 378, 152, interval - 1);
        drawNumber(aGraph, maxHealth, 180, interval);
        int target = nodeCost(currentLevel);
        int remain = target - bonus2;
        if (remain >= 0) drawNumber(aGraph, remain, 30, interval);
        if (needsRedraw && currentLevel == 0 && remain == 0) turnEnded = 1;

        if (overviewShown) {
            pathDone = false;
            if (!animating) {
                return;
            }
            setPanelSlots(1);
            setPanelSlots(0);

            int w = 4 * baseGrid.length, h = 4 * baseGrid[0].length;
            rowStep = 1;
            byte[] ids = new byte[currentFrame > 2 ? 4 : 2];
            animLimit = 8;
            // ids pairs each map with its even/odd partner. With baseValue 12: frame 0 gives
            // 12,13; frame 1 gives 12,14; frame 2 gives 10,12; frame 3 gives 12,13,14,15; later
            // frames give 10,11,12,13.
            if (currentFrame == 0) {
                h = 2 * baseGrid[0].length;
                ids[0] = (byte) (baseValue + ((baseValue % 2 == 0) ? 0 : -1));
                ids[1] = (byte) (baseValue + ((baseValue % 2 == 0) ? 1 : 0));
                // rowStep is the number of map slots per row in the overview.
                rowStep = 2;
            } else if (currentFrame == 1) {
                w = 2 * baseGrid.length;
                ids[0] = baseValue;
                ids[1] = (byte) (baseValue + 2);
            } else if (currentFrame == 2) {
                w = 2 * baseGrid.length;
                ids[0] = (byte) (baseValue - 2);
                ids[1] = baseValue;
            } else if (currentFrame > 2) {
                if (currentFrame == 3) {
                    ids[0] = (byte) (baseValue + ((baseValue % 2 == 1) ? -1 : 0));
                    ids[1] = (byte) (baseValue + ((baseValue % 2 == 0) ? 1 : 0));
                    ids[2] = (byte) (ids[0] + 2);
                    ids[3] = (byte) (ids[1] + 2);
                } else {
                    ids[2] = (byte) (baseValue + ((baseValue % 2 == 1) ? -1 : 0));
                    ids[3] = (byte) (baseValue + ((baseValue % 2 == 0) ? 1 : 0));
                    ids[0] = (byte) (ids[2] - 2);
                    ids[1] = (byte) (ids[3] - 2);
                }
                rowStep = 2;
                animLimit = 16;
            }

            int mapWidth = 2 * w, mapHeight = 2 * h;
            // Centres the overview; with a 17-wide grid in frame 0, w is 68, mapWidth 136 and gx
            // (240 - 136) / 2 = 52.
            int gx = (240 - mapWidth) / 2,
                    gy = marginX + 3 + (320 - mapHeight - 24) / 2;

            if (needsRedraw) {
                aGraph.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                aGraph.setColor(0x000000);
                aGraph.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                aGraph.setColor(0x23326C);
                aGraph.fillRect(gx - 3, gy - 3, mapWidth + 6, mapHeight + 6);
                aGraph.setColor(0x000000);
                aGraph.fillRect(gx, gy, mapWidth, mapHeight);
                needsRedraw = false;
            }
            // each map is drawn in four column strips, one per frame
            // The header's numbers leave the clip on their last digit, so each strip opens it.
            aGraph.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            int which = animIndex / 4;
            if (bitmapFlags[ids[which]] != 0) {
                // A map not yet cached is loaded from file id / 11 at index id % 11, so id 12
                // reads file "1", index 1.
                baseGrid = gridCache[ids[which]] == null ? loadSpriteSheet(ids[which] / 11 + "",
                        (byte) (ids[which] % 11), true) : gridCache[ids[which]];
                int[] clr = {ids[which] < 2 ? 0x5CA124 : 0xB59445
                        , 0x7C7D99, 0x040404, 0xF5F1AC
                        , ids[which] < 2 ? 0x386713 : 0x4A3313, 0x438DE5, 0xF5F1AC};
                for (int y = 0; y < baseGrid.length; y++)
                    for (int x = animIndex % 4 * baseGrid[0].length / 4; x < animIndex % 4 * baseGrid[0].length / 4 + baseGrid[0].length / 4; x++) {
                        aGraph.setColor(clr[colorIndex[toUnsigned(baseGrid[y][x])]]);
                        // Grid rows go along screen x and grid columns along y, each cell 4x4 px.
                        // which % rowStep picks the slot column and which / rowStep the slot row,
                        // with slots 96 px apart.
                        aGraph.fillRect(gx + 2 * y * 2 + which % rowStep * 24 * 4, gy + 2 * x * 2 + which / rowStep * 24 * 4, 2 * 2, 2 * 2);
                    }
            }
            animIndex++;
            // The cursor marker is drawn only on the map whose id equals baseValue.
            if (ids[which] == baseValue) {
                aGraph.setColor(0xF6FD31);
                aGraph.fillRect(gx + (cursorX / cellWidth) * 2 * 2 + which % rowStep * 24 * 4,
                        gy + (cursorY / cellHeight) * 2 * 2 + which / rowStep * 24 * 4, 5, 5);
            }
            if (animIndex >= animLimit) animating = false;
            return;
        }
        if (animating || flagLoaded || pathDone) {
            drawBackground();
            drawPath(aGraph);
        }
        if (needsRedraw || mapChanged) {
            needsRedraw = false;
            mapChanged = false;
            int interval2 = 2;
            aGraph.setClip(29, 1, 40, 15);
            aGraph.setColor(0x23326C);
            aGraph.fillRect(29, 1, 40, 15);
            int target2 = nodeCost(currentLevel);
            int remain2 = target2 - bonus2;
            if (remain2 >= 0) drawNumber(aGraph, remain2, 30, interval2);
        }
        for (short nodeIndex = 0; nodeIndex <= ownedNodes.length - 1; nodeIndex++) {
            if (ownedNodes[nodeIndex] != -1) {
                drawItem(aGraph, ownedNodes[nodeIndex], indexOfShort(ownedNodes[nodeIndex], nodeOrder));
            }
        }
        if (currentLevel == 0 && nextState == -100 && turnEnded == 0)
            drawCursor();
        if (turnEnded == 2) {
            turnEnded = 0;
            if (currentLevel == 0) {
                if (pathBuffer != null) {
                    // The last two bytes of pathBuffer are the row and column of the final step.
                    lastSelectedRow = pathBuffer[pathBuffer.length - 2];
                    lastSelectedCol = pathBuffer[pathBuffer.length - 1];
                } else {
                    lastSelectedRow = -1;
                    lastSelectedCol = -1;
                }
            }
            pathBuffer = null;
            bonus2 = 0;
            nextState = 0;
            selectNext();
            mapChanged = true;
            // The bonus grows by magicSkill + 1 per turn until it reaches (magicSkill + 1) *
            // 50. With magic skill 0 it gains +1 a turn up to 50.
            bonus = bonus >= ((magicSkill + 1) * 50) ? ((magicSkill + 1) * 50) : bonus + (magicSkill + 1);
            if (randomBelow(70) == 0) tryPlaceUnits((short) 28, (short) 31, 2);
            if (randomBelow(90) == 0) tryPlaceUnits((short) 30, (short) 33, 2);
            if (randomBelow(100) == 0) tryPlaceUnits((short) 32, (short) 35, 2);
        }
        // At level 0 the frame is drawn only after the target is met. turnEnded goes 0 to 1 when
        // remain hits 0 during a redraw, to 2 when the frame is drawn, and on the next call the
        // end-of-turn block resets it to 0.
        if (currentLevel == 0 && turnEnded != 1) return;
        if (turnEnded == 1) turnEnded = 2;
        drawFrame(aGraph, 116, 234 - getFrameWidth(116), 20, 0, screenRect);
    }

    public static final int cellX(int col, int row) {
        // Odd rows are shifted half a cell (14 px): col 2, row 1 gives 15 + 56 + 14 = 85.
        return 15 + (col * 28) + ((row % 2 != 0) ? 14 : 0);
    }

    public static final int cellY(int row) {
        // Row 0 starts at y 50, and each row is 22 px lower.
        return (28 + (row + 1) * 22);
    }

    public static final void drawHeader(int iconIdx, int numImageId) {
        screenGraphics.setColor(0x23326C);
        // The top strip is marginX px tall; the bottom strip covers y 304 to 320 below a divider
        // line.
        screenGraphics.setClip(0, 0, 240, marginX);
        screenGraphics.fillRect(0, 0, 240, marginX);

        screenGraphics.setClip(0, 304, 240, 16);
        screenGraphics.fillRect(0, 304, 240, 16);
        screenGraphics.setColor(0x636DBC);
        screenGraphics.drawLine(0, 304, 240, 304);
        drawStatusBar(screenGraphics, iconIdx, numImageId);
    }

    public static final byte CODE_CASE = 1;
    public static int rightOffset = 0;
    public static boolean scrollUpRequested = false;
    public static boolean scrollDownRequested = false;
    private static boolean effectActive = false;
    private static boolean effectOnAll = false;
    private static boolean messageShown = false;
    private static long messageStartTime = 0L;
    private static byte[] panelBounds = new byte[0];
    public static boolean cursorHidden = false;
    static int animStep = 0;
    static short[] tabTextIds = null;
    static short listScroll = 0;
    static short detailScroll = 0;
    static int detailMode = 0;
    static boolean listDirty = false;
    static boolean detailDirty = false;
    public static int tabIndex = 0;
    public static int titleSpriteId = -1;
    static int slotColumn = 0;
    static int slotRow = 0;
    static int sideFlag = 0;
    static boolean labelsDirty = false;
    static int pageCountLeft = 0;
    static int pageCountRight = 0;
    static byte cellCountDiv = 0;
    static byte cellRowsMax = 0;
    static short keyIndex;
    private static short altTag;

    public static void drawMain(Graphics canvasGraphics) {
        if (autoSolve) {
            canMove = true;
        }
        // A message stays up for two seconds after it starts.
        if (messageShown && System.currentTimeMillis() - messageStartTime > 2000L) {
            messageShown = false;
            messageStartTime = 0L;
        }
        if (needsRedraw) {
            needsRedraw = false;
            drawHeader(371, 343);
            drawTextById(canvasGraphics, 370, 120, cellHeight / 2, 5, SCREEN_RECT);
        }
        if (canMove) {
            canMove = false;
            attackPending = false;
            drawEntities();
            // The grid is drawn only while the selected unit is below entryValue(0) and no target
            // is hovered.
            if (selectedIndex2 < entryValue(0) && hoverNode == 100) {
                drawGrid(backGraphics);
            }
        }
        drawBackground();
        // Path markers show only while pathIndex is between 1 and 7; pathBuffer holds column/row
        // pairs.
        if (pathBuffer != null && pathIndex > 0 && pathIndex < 8) {
            for (int step = 0; step < pathBuffer.length / 2; step++) {
                drawMarker(canvasGraphics, pathBuffer[step * 2], pathBuffer[step * 2 + 1], marginY, marginX, 2);
            }
        }
        drawNodes(canvasGraphics, 0, 0, true, false, screenRect);
        if (!actionTaken && !cursorHidden && currentLevel == 0) {
            drawMarker(canvasGraphics, (byte) cursorCol, (byte) cursorRow, marginY, marginX, 2);
            drawCursor();
        }
        // Effects 7 and 10 hit every unit. This frame only arms the effect, and drawing starts on
        // the next call with animStep 0.
        if (hasFlagged && (pendingAction2 == 7 || pendingAction2 == 10)) {
            hasFlagged = false;
            effectActive = true;
            wrapped = false;
            effectOnAll = true;
            animStep = 0;
            return;
        }
        if (effectActive) {
            setPanelSlots(0);
            if (animStep == 0) {
                SoundPlayer.playEffect(6);
            }
            animStep++;
            // animStep is raised before the test, so frames 1 to 4 draw the effect and the fifth
            // call applies it.
            if (animStep < 5) {
                byte effectSprite = regionData[pendingAction2 * 4];
                if (!effectOnAll) {
                    drawAnimatedSprite(screenGraphics, effectSprite, cellX(cursorCol, cursorRow) + 14, cellY(cursorRow) + 30, 50, 0, screenRect);
                } else {
                    // Units below entryValue(0) are skipped, and only those with a positive count
                    // are marked.
                    for (int unit = entryValue(0); unit < unitPositions.length / 2; unit++) {
                        if (nodeCounts[unit * 2 + 1] > 0) {
                            drawAnimatedSprite(screenGraphics, effectSprite, cellX(unitPositions[unit * 2], unitPositions[unit * 2 + 1]) + 14,
                                    cellY((int) unitPositions[unit * 2 + 1]) + 30, 50 + unit, 0, screenRect);
                        }
                    }
                }
            } else {
                effectActive = false;
                animStep = 0;
                // After the modulo, 100 is the value for no unit on the cursor cell, matching the
                // hoverNode sentinel.
                int target = findUnitAt(currentLevel, cursorCol, cursorRow) % 110;
                if (target == 100 && !effectOnAll) {
                    if (pendingAction2 == 0) {
                        bonusSlots[6] = (byte) cursorCol;
                        bonusSlots[7] = (byte) cursorRow;
                        highlightReachable();
                    }
                } else {
                    // stepSize is read only for a single target; an all-units effect may have no
                    // valid target to index with.
                    byte stepSize = !effectOnAll ? levelData[nodeCounts[target * 2] * recordStride + 2] : (byte) 0;
                    // Cleared before the switch so the early returns in cases 4, 8 and 9 still
                    // leave it false.
                    effectOnAll = false;
                    switch (pendingAction2) {
                        case 1:
                        case 2:
                        case 17:
                            // Rounds the count up to the next multiple of stepSize, e.g. 23 with
                            // step 10 gives (22/10+1)*10 = 30, and 20 stays 20. stepSize must be
                            // non-zero here or the division throws.
                            nodeCounts[target * 2 + 1] = (short) (((nodeCounts[target * 2 + 1] - 1) / stepSize + 1) * stepSize);
                            break;
                        case 3:
                            nodeCounts[target * 2 + 1] = (short) (entryData[entryId(0) + target * 2 + 1] * stepSize);
                            break;
                        case 4:
                            if (nodeCounts[target * 2] == 5) {
                                return;
                            }
                            nodeCounts = insertShorts(nodeCounts, new short[] {6, nodeCounts[target * 2 + 1]}, entryValue(0) * 2, 0, 2);
                            unitPositions = insertBytes(unitPositions, subByteArray(unitPositions, target * 2, 1, 2), entryValue(0) * 2, 0, 2);
                            enemyTypes = new short[enemyTypes.length + 1];
                            // The byte counter only works while enemyTypes has fewer than 128
                            // entries. The array is refilled as the identity order 0..n-1 before
                            // sorting.
                            for (byte index = 0; index < enemyTypes.length; index++) {
                                enemyTypes[index] = (short) index;
                            }
                            nodeCounts[(target + 1) * 2 + 1] = 0;
                            dirty = true;
                            sortByLookup();
                            canMove = true;
                            break;
                        case 5:
                        case 27:
                            skipNode = target;
                            break;
                        case 6:
                            lastAttacker = target;
                            break;
                        case 7:
                            for (int unit = entryValue(0); unit < unitPositions.length / 2; unit++) {
                                unitPositions[unit * 2] = 6;
                                unitPositions[unit * 2 + 1] = (byte) (unit - entryValue(0) + 1);
                            }
                            highlightReachable();
                            break;
                        case 8:
                            if (nodeCounts[target * 2] == 5) {
                                return;
                            }
                            nodeCounts[target * 2 + 1] -= 50;
                            break;
                        case 9:
                            if (nodeCounts[target * 2] == 5) {
                                return;
                            }
                            nodeCounts[target * 2 + 1] -= 150;
                            break;
                        case 10:
                            for (int unit = entryValue(0); unit < nodeCounts.length / 2; unit++) {
                                if (nodeCounts[unit * 2] != 5) {
                                    nodeCounts[unit * 2 + 1] -= 50;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                canMove = true;
                // Reset so the 7/10 check above cannot fire again for the same action.
                pendingAction2 = -1;
            }
        }

        if (actionTaken) {
            // The projectile is drawn for steps 0 to 10, and the hit resolves on the following
            // call.
            if (animStep < 11) {
                if (hoverNode != 100) {
                    int fromX = cellX(unitPositions[selectedIndex2 * 2], unitPositions[selectedIndex2 * 2 + 1]) + 28;
                    int fromY = cellY((int) unitPositions[selectedIndex2 * 2 + 1]) + 15;
                    int toX = cellX(unitPositions[hoverNode * 2], unitPositions[hoverNode * 2 + 1]) + 14;
                    int toY = cellY((int) unitPositions[hoverNode * 2 + 1]) + 30;
                    if (nodeCounts[selectedIndex2 * 2] == 1) {
                        canvasGraphics.setColor(-1);
                        // The clip is one cell in size and slides a tenth of the distance per
                        // step, so only a moving segment of the line shows. The division truncates
                        // first, e.g. dx 47 moves 4 px per step and ends 7 px short.
                        canvasGraphics.setClip(fromX + (toX - fromX) / 10 * animStep, fromY + (toY - fromY) / 10 * animStep - cellHeight / 2, cellWidth, cellHeight);
                        canvasGraphics.drawLine(fromX, fromY, toX, toY);
                    } else {
                        // Projectile flies along a parabola between the two units
                        int arcHeight = nodeCounts[selectedIndex2 * 2] == 10 ? -5 : -15;
                        // The arc term is zero at both ends and peaks mid-flight. At animStep 0 or
                        // 10 it is arcHeight - 4*arcHeight*25/100 = 0. At animStep 5 it is
                        // arcHeight, so the sprite rises 15 px, or 5 px for type 10.
                        drawSprite(canvasGraphics, nodeCounts[selectedIndex2 * 2] == 10 ? 267 : 268, (toX * animStep + fromX * (10 - animStep)) / 10,
                                (toY * animStep + fromY * (10 - animStep)) / 10 + arcHeight - 4 * arcHeight * (animStep - 5) * (animStep - 5) / 100, 5, screenRect);
                    }

                    if (animStep == 0) {
                        SoundPlayer.playEffect(4);
                    }

                    animStep++;
                }
            } else {
                animStep = 0;
                actionTaken = false;
                computePaths();
                // Mode 2 is passed when the computed path holds at most one column/row pair.
                resolveCombat(selectedIndex2, hoverNode, pathBuffer != null && pathBuffer.length <= 2 ? 2 : 1);
                pathBuffer = null;
                advanceCursor();
                highlightReachable();
            }
        }

        if (messageShown) {
            drawNodes(screenGraphics, 0, 0, true, true, screenRect);
        }

        if (!autoSolve && holdNode != -1) {
            drawAnimatedSprite(canvasGraphics, 12, cellX(unitPositions[holdNode * 2], unitPositions[holdNode * 2 + 1]) + 14,
                    cellY((int) unitPositions[holdNode * 2 + 1]) - 6 + 30, 49, 0, screenRect);
            // The hold marker stays until animation slot 49 returns to 0.
            if (animState[49] == 0) {
                holdNode = -1;
            }
        }
    }

    // Returns a pseudo-random value in [0, upper]
    public static final int randomBelow(int upper) {
        if (upper <= 0) {
            return 0;
        } else {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException interrupted) {
            }

            // The 1 ms sleep makes consecutive calls seed Random with different millisecond times.
            // The mask clears the sign bit so the remainder is never negative. The result is in
            // [0, upper] inclusive.
            return ((new Random(System.currentTimeMillis())).nextInt() & 0x7fffffff) % (upper + 1);
        }
    }

    public static void updateList() {
        if (detailMode != 0) {
            // Each direction is accepted both as a negative key code and as the keypad digit code:
            // 50, 52, 54 and 56 are '2', '4', '6' and '8'.
            if (pendingKey == -1 || pendingKey == -2 || pendingKey == 50 || pendingKey == 56) {
                detailDirty = true;
            }

            if ((pendingKey == -3 || pendingKey == 52) && tabIndex > 0) {
                --tabIndex;
                detailScroll = 0;
                altLabelWidths = wrapTextById(nodeIds[tabIndex], 216);
                detailDirty = true;
            }

            if ((pendingKey == -4 || pendingKey == 54) && tabIndex < nodeIds.length - 1) {
                ++tabIndex;
                detailScroll = 0;
                altLabelWidths = wrapTextById(nodeIds[tabIndex], 216);
                detailDirty = true;
            }
        }

        if (needsRedraw) {
            drawHud(screenGraphics, 374, 0, 0);
            drawSprite(screenGraphics, textRowId, 120, getEntryY1(exitList, 2) * 8 + 1, 9, screenRect);
            int[] bounds = toRect(exitList, 2);
            int visibleLines = (bounds[3] - bounds[1]) / getLineHeight() - 1;
            // If the whole list fits in the panel, the detail pane is enabled at once.
            if (labelWidths == null || labelWidths.length - 1 <= visibleLines) {
                detailMode = 1;
            }
        }

        if (listDirty || needsRedraw) {
            // The background is copied back under the clip before the list text is redrawn over
            // it.
            screenGraphics.setClip(0, getEntryY1(exitList, 2) * cellHeight, 240, getEntryHeight(exitList, 2) * cellHeight);
            screenGraphics.drawImage(backBuffer, 0, 0, 0);
            drawScrollList(screenGraphics, textData, labelWidths, listScroll, toRect(exitList, 2), 0, false);
            listDirty = false;
            if (detailMode == 1) {
                detailDirty = true;
            }
        }

        if (detailDirty || needsRedraw) {
            byte top = getEntryY1(exitList, 3);
            byte height = getEntryHeight(exitList, 3);
            if (detailMode != 0 && altLabelWidths != null) {
                detailDirty = false;
                // The clip starts above the pane so the tab strip drawn at top*8-11 is repainted
                // too.
                screenGraphics.setClip(0, (top - 1) * cellHeight - 4, 240, (height + 1) * cellHeight);
                screenGraphics.drawImage(backBuffer, 0, 0, 0);
                detailScroll = drawScrollList(screenGraphics, textData, altLabelWidths, detailScroll, toRect(exitList, 3), 5, true);
                // The key is consumed only when the detail pane is redrawn.
                pendingKey = 0;
                if (nodeIds.length > 1) {
                    int tabY = top * 8 - 12 + 1;
                    // Tabs share 228 px from x 10, e.g. three tabs are 76 px wide each.
                    int tabWidth = 228 / nodeIds.length;

                    for (int tab = 0; tab < nodeIds.length; tab++) {
                        screenGraphics.setClip(10 + getFrameWidth(119) + tab * tabWidth, tabY, tabWidth - getFrameWidth(121) - getFrameWidth(119), 13);
                        if (tab == tabIndex) {
                            screenGraphics.setColor(793687);
                            screenGraphics.fillRect(10 + getFrameWidth(119) + tab * tabWidth, tabY + 1, tabWidth - 2 * getFrameWidth(121), getFrameHeight(119));
                            screenGraphics.setClip(10 + getFrameWidth(119) + tab * tabWidth, tabY + 1, tabWidth - getFrameWidth(121) - getFrameWidth(119), 1);
                            screenGraphics.setColor(7632133);
                            screenGraphics.drawLine(0, tabY + 1, 240, tabY + 1);
                            drawFrame(screenGraphics, 119, 10 + tab * tabWidth, tabY, 0, screenRect);
                            drawFrame(screenGraphics, 121, 10 + tab * tabWidth + tabWidth - getFrameWidth(121), tabY, 0, screenRect);
                        } else {
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(10 + getFrameWidth(118) + tab * tabWidth, tabY, tabWidth - 2 * getFrameWidth(120), getFrameHeight(118));
                            screenGraphics.setClip(10 + getFrameWidth(119) + tab * tabWidth, tabY, tabWidth - getFrameWidth(120) - getFrameWidth(118), 1);
                            screenGraphics.setColor(7632133);
                            screenGraphics.drawLine(0, tabY, 240, tabY);
                            drawFrame(screenGraphics, 118, 10 + tab * tabWidth, tabY, 0, screenRect);
                            drawFrame(screenGraphics, 120, 10 + tab * tabWidth + tabWidth - getFrameWidth(120), tabY, 0, screenRect);
                        }
                    }
                }
            } else {
                drawLabel(screenGraphics, 394, exitList, 3, 0);
            }

            // Parks the cursor two columns from the right edge, 28 with 8 px cells.
            cursorCol = 240 / cellWidth - 2;
            cursorRow = top + 4;
            drawCursor();
            needsRedraw = false;
        }
    }

    public static void drawPanel(Graphics panelGraphics, byte[] leftItems, byte[] rightItems, short mode) {
        int leftCount = leftItems.length / 2;
        int rightCount = rightItems.length / 2;
        if (needsRedraw) {
            drawHud(backGraphics, 340, 0, 0);
            labelsDirty = true;
            // This is ceiling division into rows of four, e.g. 9 items give 3 rows.
            pageCountLeft = leftCount / 4 + (leftCount % 4 > 0 ? 1 : 0);
            pageCountRight = rightCount / 4 + (rightCount % 4 > 0 ? 1 : 0);
            needsRedraw = false;
        }
        switch (pendingKey) {
            case -4:
            case 54:
                if (slotColumn < 7) {
                    // Crossing from column 3 to column 4 switches the panel to the right-hand
                    // list.
                    if (slotColumn < 4 && slotColumn + 1 >= 4) {
                        sideFlag = 1;
                        labelsDirty = true;
                    }
                    slotColumn++;
                }
                break;
            case -3:
            case 52:
                if (slotColumn > 0) {
                    if (slotColumn >= 4 && slotColumn - 1 < 4) {
                        sideFlag = 0;
                        labelsDirty = true;
                    }
                    slotColumn--;
                }
                break;
            case -2:
            case 56:
                // At the bottom row a further down press becomes a scroll request, and likewise up
                // at the top row.
                if (slotRow < 1) {
                    slotRow++;
                    break;
                }
                scrollDownRequested = true;
                break;
            case -1:
            case 50:
                if (slotRow > 0) {
                    slotRow--;
                    break;
                }
                scrollUpRequested = true;
                break;
            default:
                break;
        }
        // The grid is 8 columns by 2 rows: columns 0 to 3 are the left list and 4 to 7 the right.
        int slot = slotColumn + 8 * slotRow;
        cursorCol = getEntryX2(keyList, slot);
        cursorRow = getEntryY2(keyList, slot);
        pendingKey = 0;
        if (labelsDirty) {
            labelsDirty = false;
            drawAllTiles(new short[] {0, (short) (mapRows2 - 2), (short) (mapCols / 2), (short) (mapRows2 - 1)});
            if (sideFlag == 0) {
                drawStatusBar(backGraphics, 341, 338);
            } else {
                drawStatusBar(backGraphics, 342, 338);
            }
        }

        // The cursor's half of the screen decides which list's offset consumes a pending scroll
        // request.
        if (cursorCol < mapCols / 2) {
            frameCounter = updateOffset(frameCounter, leftItems, mode, 0);
        } else {
            rightOffset = updateOffset(rightOffset, rightItems, mode, 1);
        }

        // The animState index is the position within a side (col%4 + row*4), plus 20 for the right
        // side, plus 4 per scrolled row. An entry is reset to 1 only when its low three bits are
        // not already 1.
        if ((animState[slotColumn % 4 + slotRow * 4 + (slotColumn / 4 > 0 ? 20 : 0) + (cursorCol < mapCols / 2 ? frameCounter : rightOffset) * 4] & 7) != 1) {
            animState[slotColumn % 4 + slotRow * 4 + (slotColumn / 4 > 0 ? 20 : 0) + (cursorCol < mapCols / 2 ? frameCounter : rightOffset) * 4] = 1;
        }

        drawSlots(0, leftItems, mode, frameCounter);
        drawSlots(1, rightItems, mode, rightOffset);
        if (pageCountLeft > 2) {
            // The scrollbar is 2 rows long because two rows of four are visible at once.
            drawScrollBar(panelGraphics, (boundsData[1] + 1) * cellHeight + frameCounter * ((boundsData[3] - boundsData[1] - 1) * cellHeight) / pageCountLeft,
                    (boundsData[3] - boundsData[1] - 1) * cellHeight * 2 / pageCountLeft + 1, boundsData[0] * cellWidth);
        }

        if (pageCountRight > 2) {
            drawScrollBar(panelGraphics, (boundsData[5] + 1) * cellHeight + rightOffset * ((boundsData[7] - boundsData[5] - 1) * cellHeight) / pageCountRight,
                    (boundsData[7] - boundsData[5] - 1) * cellHeight * 2 / pageCountRight + 1, boundsData[4] * cellWidth);
        }

        int offset = 0;
        short descriptionId;
        if (cursorCol < mapCols / 2) {
            if (selectedStats == null || selectedStats.length == 0) {
                return;
            }

            // Four items per row, so the index is the column within the side plus four per visible
            // and scrolled row.
            selectedIndex = (byte) (slotColumn + (slotRow + frameCounter) * 4);
            // A slot past the end of the list leaves the description unchanged.
            if (selectedIndex * 2 > selectedStats.length - 1) {
                return;
            }

            statDisplay = toUnsigned(regionData[selectedStats[selectedIndex * 2] * 4 + 1]);
            descriptionId = toUnsigned(regionData[selectedStats[selectedIndex * 2] * 4 + 2]);
        } else {
            if (selectedStatsAlt == null || selectedStatsAlt.length == 0) {
                return;
            }

            selectedIndex = (byte) (slotColumn - 4 + (slotRow + rightOffset) * 4);
            if (selectedIndex * 2 > selectedStatsAlt.length - 1) {
                return;
            }

            statDisplay = toUnsigned(regionData[selectedStatsAlt[selectedIndex * 2] * 4 + 1]);
            descriptionId = toUnsigned(regionData[selectedStatsAlt[selectedIndex * 2] * 4 + 2]);
        }

        drawLabel(panelGraphics, statDisplay, exitList, 2, 1);
        labelWidths = wrapTextById(descriptionId, 216);
        drawScrollList(screenGraphics, textData, labelWidths, textScroll, toRect(exitList, 3), 0, false);
    }

    public static final int updateOffset(int offset, byte[] items, short mode, int side) {
        if (scrollUpRequested) {
            if (offset - 1 >= 0) {
                --offset;
            }

            scrollUpRequested = false;
        } else if (scrollDownRequested) {
            // Scrolling down is allowed while (offset+1)*4+8 < count+4. For example, with 10 items
            // offset stops at 1, showing items 4 to 9.
            if ((offset + 1) * 4 + 8 < items.length / 2 + 4) {
                ++offset;
            }

            scrollDownRequested = false;
        }

        return offset;
    }

    public static final void drawSlots(int side, byte[] slotData, short mode, int scrollOffset) {
        if (slotData == null) {
            return;
        }
        int itemCount = slotData.length / 2;
        byte[] dataArray = mode == 0 ? levelData : regionData;
        short stride = mode == 0 ? (short) recordStride : (short) 4;

        if (8 >= itemCount) {
            for (int slot = 0; slot <= itemCount - 1; ++slot) {
                // Maps the item to an 8-wide grid cell, with the right side starting at column 4.
                // The last argument adds 20 for the right side, matching the animState layout.
                drawScoreLine(screenGraphics, (short) dataArray[slotData[slot * 2] * stride], (short) slotData[slot * 2 + 1],
                        slot / 4 * 8 + slot % 4 + (side > 0 ? 4 : 0), slot + (side == 0 ? 0 : 20));
            }
        } else {
            // Shows at most 8 items, two rows of four starting at row scrollOffset, clipped to the
            // last item.
            for (int slot = 4 * scrollOffset; slot <= (8 + 4 * scrollOffset > itemCount - 1 ? itemCount - 1 : 8 + 4 * scrollOffset - 1); ++slot) {
                drawScoreLine(screenGraphics, (short) dataArray[slotData[slot * 2] * stride], (short) slotData[slot * 2 + 1],
                        (slot - 4 * scrollOffset) / 4 * 8 + (slot - 4 * scrollOffset) % 4 + (side > 0 ? 4 : 0), slot + (side == 0 ? 0 : 20));
            }
        }

    }

    public static final void drawList(Graphics canvasGraphics, int headerCode, byte[] facingArray, byte[] speedArray, byte typeCount) {
        if (needsRedraw) {
            drawHud(backGraphics, headerCode, 343, 345);
            if (screenState == 17) {
                // Screen 17 shows 5 entries, one per row. Other screens show 18 entries, 9 per row
                // in 2 rows.
                cellCountDiv = 5;
                gridWidth = 1;
            } else {
                cellCountDiv = 18;
                gridWidth = 9;
            }
        }

        // Clamps the cursor when the layout just shrank, e.g. switching to screen 17.
        if (colOffset >= gridWidth) {
            colOffset = (byte) (gridWidth - 1);
        }

        if (rowOffset >= cellCountDiv / gridWidth) {
            rowOffset = (byte) (cellCountDiv / gridWidth - 1);
        }

        if (facingArray.length <= 0) {
            return;
        }

        int slotSize = facingArray.length / 2;
        int pageCountVal = cellCountDiv / gridWidth;
        int pageTotal = slotSize / gridWidth + (slotSize % gridWidth > 0 ? 1 : 0);
        if ((pendingKey == -3 || pendingKey == 52) && colOffset > 0) {
            --colOffset;
        }

        if ((pendingKey == -4 || pendingKey == 54) && colOffset < gridWidth - 1) {
            ++colOffset;
        }

        if (pendingKey == -1 || pendingKey == 50) {
            if (rowOffset > 0) {
                --rowOffset;
            } else if (frameCounter - 1 >= 0) {
                --frameCounter;
            }
        }

        if (pendingKey == 56 || pendingKey == -2) {
            if (rowOffset < pageCountVal - 1) {
                ++rowOffset;
            } else if ((frameCounter + 1) * gridWidth + cellCountDiv < slotSize + gridWidth) {
                ++frameCounter;
            }
        }

        if ((animState[colOffset + gridWidth * (rowOffset + frameCounter)] & 7) != 1) {
            animState[colOffset + gridWidth * (rowOffset + frameCounter)] = 1;
        }

        if (pendingKey != 0 || needsRedraw) {
            pendingKey = 0;
            drawBackground();
            if (cellCountDiv < slotSize) {
                int boundsHeight = boundsData[3] - boundsData[1];
                drawScrollBar(canvasGraphics, (boundsData[1] + 1) * cellHeight + frameCounter * ((boundsHeight - 1) * cellHeight / pageTotal),
                        (boundsHeight - 1) * cellHeight * pageCountVal / pageTotal + 1, boundsData[0] * cellWidth);
            }

            for (int idxFacing = gridWidth * frameCounter; idxFacing <= (cellCountDiv + gridWidth * frameCounter > slotSize - 1 ? slotSize - 1 : cellCountDiv + gridWidth * frameCounter - 1); ++idxFacing) {
                drawScoreLine(canvasGraphics, (short) speedArray[facingArray[idxFacing * 2] * typeCount], (short) facingArray[idxFacing * 2 + 1], idxFacing - gridWidth * frameCounter, idxFacing);
            }

            cursorCol = getEntryX2(keyList, gridWidth * rowOffset + colOffset);
            cursorRow = getEntryY2(keyList, gridWidth * rowOffset + colOffset);
            drawCursor();
        }

        // Screen 2 uses table 1 and screen 18 table 2 for entryValue and entryId; all other
        // screens use table 0.
        int tableIndex = screenState == 2 ? 1 : screenState == 18 ? 2 : 0;
        byte keyCode = (byte) (gridWidth * (rowOffset + frameCounter) + colOffset);
        // Only cells that hold an entry update the description panels.
        if (keyCode <= entryValue(0 + tableIndex) - 1) {
            keyIndex = (short) (keyCode * 2 + entryId(0 + tableIndex));
            byte entryType = entryData[keyIndex];
            if (screenState == 17) {
                showInfo((short) entryData[keyIndex], (short) entryData[keyIndex + 1], attackSkill, defenseTotal());
                drawScrollList(screenGraphics, altLabel, altLabelWidths, textScroll, toRect(exitList, 3), 2, false);
            } else {
                statDisplay = toUnsigned(regionData[entryType * 4 + 1]);
                textId2 = toUnsigned(regionData[entryType * 4 + 2]);
                labelWidths = wrapTextById(textId2, 216);
            }

            drawLabel(screenGraphics, statDisplay, exitList, 2, 0);
            drawScrollList(screenGraphics, textData, labelWidths, textScroll, toRect(exitList, 3), 0, false);
        }
    }

    public static final void showInfo(short entryA, short entryB, byte bonusA, byte bonusB) {
        iconX = (short) levelData[entryA * recordStride];
        iconY = entryB;
        statDisplay = (short) levelData[entryA * recordStride + 1];
        textId2 = 411;
        // Byte 3 packs two values: bits 1 to 3 and bits 4 and up. For example 0x5A yields 5 and 5.
        // The shift keeps the sign, so a negative byte gives a negative upper value.
        byte[] fields = new byte[] {(byte) iconY, levelData[entryA * recordStride + 2], (byte) (levelData[entryA * recordStride + 3] >> 1 & 7),
                (byte) (levelData[entryA * recordStride + 3] >> 4), (byte) (levelData[entryA * recordStride + 4] >> 1),
                (byte) (isRanged(entryA) ? -1 : -2), (byte) (isFlying(entryA) ? -1 : -2)};
        int length = 0;
        altLabel = "";

        int field = 0;
        while (field < fields.length) {
            String part;
            if (fields[field] >= 0) {
                // Only fields 2 and 3 get the bonus added to their second value.
                part = formatCount(fields[field], fields[field] + (field == 2 ? bonusA : field == 3 ? bonusB : (byte) 0));
            } else {
                // Negative values select one of two fixed text entries
                int textIndex = fields[field] == -1 ? 353 : 354;
                part = substringRange(textData, textOffsets[textIndex], 1, textOffsets[textIndex + 1] - textOffsets[textIndex]);
            }

            altLabel = altLabel + part;
            length += part.length();
            field++;
            altLabel = altLabel + (field < fields.length ? "\n" : " ");
            length++;
            // Fields 0, 1 and 4 are followed by an extra blank line.
            if (field != 1 && field != 2 && field != 5) {
                continue;
            }
            altLabel = altLabel + "\n";
            length++;
        }

        altLabel = truncateString(altLabel, length);
        altLabelWidths = wrapLines(altLabel, 0, 216);
    }

	private static final int CODE_33 = 33;
	private static final int CODE_232 = 232;
	public static final int maxSteps = 5;
	public static final int maxSlots = 15;
	public static final int labelLimit = 75;
	public static final int CODE_110 = 110;
	public static int rightScroll = 0;
	private static boolean moveQueued = false;
	private static boolean effectDone = false;
	private static boolean armed = false;
	public static boolean unitActed = false;
	public static byte upgradeSecond = 0;
	public static byte upgradeThird = 0;
	static int actionTicks = 0;
	public static boolean blocked = false;
	static short[] selectionList = null;
	static int listWrapped = 0;
	static boolean listChanged = false;
	static int leftBase = 0;
	static byte[] leftSlots;
	static byte[] rightSlots;
	static short selectedIndexRight;
	static short unitCost = 0;
	static byte gridWidth = 0;
	static byte colOffset = 0;
	static byte rowOffset = 0;
	static short targetIndex;
	private static short statDisplay2;

	/**
	 * Returns {@code from} as text, followed by the difference when {@code to} is larger.
	 */
	public static String formatCount(int from, int to) {
		String text = String.valueOf(from);
		// For example, formatCount(3, 5) returns "3 2".
		if (to > from) text = new StringBuffer().append(text).append(" ").append(to - from).toString();
		return text;
	}

	protected static final void onLeftSoftKey() {
		switch (screenState) {
		case 0: {
			if (flagLoaded || pathDone || overviewShown) break;
			nextState = 15;
			// The last pair of the path is its end cell, kept before the path is dropped.
			if (pathBuffer != null) {
				lastSelectedRow = pathBuffer[pathBuffer.length - 2];
				lastSelectedCol = pathBuffer[pathBuffer.length - 1];
				pathBuffer = null;
			}
			break;
		}
		case 1: {
			// menuIndex offsets the row, so with menuIndex 2 the first row runs case 2. Cases 0
			// and 1 are reached only with a smaller offset.
			switch (cursorBlink + menuIndex) {
			case 0: {
				loadGame(true);
				baseValue = (byte) (nodeInfo[1] >> 10);
				nextState = 0;
				break;
			}
			case 1: {
				currentLevel = 0;
				menuIndex = 0;
				loadGame(false);
				baseValue = (byte) (nodeInfo[1] >> 10);
				nextState = 0;
				break;
			}
			case 2: {
				flagLoaded = false;
				menuIndex = 0;
				loadLevelData();
				loadStateData();
				bonus2 = 0;
				baseValue = (byte) (nodeInfo[1] >> 10);
				itemCounts = new byte[8];
				bitmapFlags = new byte[21];
				gridCache = new byte[21][][];
				scrollX2 = 0;
				scrollY2 = 0;
				cursorIndex = 0;
				// Difficulty 0 starts with 1000, difficulty 1 with 500, and any other value with
				// 0.
				maxHealth = (difficulty == 0) ? 1000 : ((difficulty == 1) ? 500 : 0);
				brightness = 0;
				bonus = 0;
				level = 1;
				experience = 100;
				bonusBase = 0;
				attackSkill = 0;
				defenseSkill = 0;
				magicSkill = 0;
				collectPlayerUnits();
				currentLevel = 1;
				// Saved after currentLevel is set to 1, so the stored game starts at level 1.
				saveGame();
				nextState = 12;
				Display.getDisplay(GameMidlet.app).setCurrent(new MenuScreen(GameMidlet.app, instance));
				break;
			}
			case 3: {
				loadSettings();
				loadGame(true);
				nextState = 10;
				break;
			}
			case 4: {
				nextState = 9;
				break;
			}
			case 5: {
				nextState = 8;
				break;
			}
			case 6: {
				GameMidlet.app.destroyApp(true);
				break;
			}
			}
			break;
		}
		case 2:
		case 17:
		case 18: {
			handleAction(false);
			if (nextState == -100) break;
			// Screen 19 returns here through bossKind.
			bossKind = screenState;
			nextState = 19;
			break;
		}
		case 3: {
			if (cursorCol < mapCols / 2) {
				selectedPage = 0;
				// Each row holds 4 slots. For example, slotColumn 1, slotRow 2 and frameCounter 0
				// give slot 9.
				selectedIndex = (byte) (slotColumn + (slotRow + frameCounter) * 4);
				// Slot arrays hold (kind, count) pairs, so the number of slots is half the length.
				if (selectedIndex >= (selectedStats.length >> 1)) break;
			} else {
				selectedPage = 1;
				// The right panel's columns are counted from slotColumn minus 4.
				selectedIndex = (byte) (slotColumn - 4 + (slotRow + rightOffset) * 4);
				if (selectedIndex >= (selectedStatsAlt.length >> 1)) break;
			}
			nextState = 5;
			break;
		}
		case 5: {
			nextState = 3;
			break;
		}
		case 6: {
			if (effectActive || actionTaken || flagLoaded || !wrapped || hasFlagged) break;
			nextState = 18;
			variantKind = 6;
			break;
		}
		case 10: {
			pendingKey = -6;
			break;
		}
		case 13: {
			nextState = 6;
			break;
		}
		case 15:
		case 20: {
			nextState = 0;
			break;
		}
		case 19: {
			nextState = bossKind;
			break;
		}
		case 23: {
			// Only one upgrade is applied while lastActionTime is non-zero. Each upgrade is capped
			// at 5.
			if (lastActionTime != 0) break;
			switch (cursorBlink) {
			case 0: {
				if (bonusBase < 5) {
					bonusBase += 1;
					lastActionTime = System.currentTimeMillis();
				}
				break;
			}
			case 1: {
				if (attackSkill < 5) {
					attackSkill += 1;
					lastActionTime = System.currentTimeMillis();
				}
				break;
			}
			case 2: {
				if (defenseSkill < 5) {
					defenseSkill += 1;
					lastActionTime = System.currentTimeMillis();
				}
				break;
			}
			case 3: {
				if (magicSkill < 5) {
					magicSkill += 1;
					lastActionTime = System.currentTimeMillis();
				}
				break;
			}
			}
			if (lastActionTime != 0) {
				level += 1;
				// Integer arithmetic gives 100, then 150, then 225, then 337.
				experience = 3 * experience / 2;
				if (nodeInfo[97] >> 10 > 0) {
					setLayerFlags(24, (short) 108);
				}
			} else {
				// Reached when the chosen upgrade is already at 5, or the row is not 0 to 3.
				requestScreen(315, (short) 23, (byte) 2);
			}
			break;
		}
		}
	}

	protected static final void onRightSoftKey() {
		switch (screenState) {
		case 0: {
			if (flagLoaded || pathDone || overviewShown) break;
			nextState = 20;
			break;
		}
		case 2:
		case 4:
		case 15:
		case 17:
		case 20:
		case 21: {
			altLabel = null;
			altLabelWidths = null;
			nextState = 0;
			navigator.goTo(2, 0);
			break;
		}
		case 3: {
			short leftPos = entryIndex[(0 + selectedCount) * 2];
			short leftLen = entryIndex[(0 + selectedCount) * 2 + 1];
			// This is the change in pair count. For example, 3 pairs before and 5 in the panel
			// give a shift of 2.
			int leftShift = selectedStats.length / 2 - leftLen;
			entryData = insertBytes(entryData, selectedStats, leftPos, leftLen, 2);
			// The right panel's position is read only after this shift. Any change it makes to
			// entryIndex is therefore already included.
			shiftIndices(0 + selectedCount, leftShift, 2);
			// stored as a signed short, read back as an unsigned byte position
			int rightPos = entryIndex[tileIndex2 * 2]
					+ ((entryIndex[tileIndex2 * 2] < 0) ? 256 : 0);
			short rightLen = entryIndex[tileIndex2 * 2 + 1];
			int rightShift = selectedStatsAlt.length / 2 - rightLen;
			entryData = insertBytes(entryData, selectedStatsAlt, rightPos, rightLen, 2);
			shiftIndices(tileIndex2, rightShift, 2);
			nextState = 0;
			break;
		}
		case 5: {
			if (cursorStep == 0) break;
			if (selectedPage == 0) {
				int found = 0;
				for (int idx = 0; idx < (selectedStatsAlt.length / 2); idx++) {
					if (selectedStatsAlt[idx * 2] == selectedStats[selectedIndex * 2] &&
							selectedStatsAlt[idx * 2 + 1] + cursorStep <= 0x78) {
						found = 1;
						selectedStatsAlt[idx * 2 + 1] += cursorStep;
						break;
					}
				}
				if (found == 0) {
					selectedStatsAlt = resizeBytes(selectedStatsAlt, (selectedStatsAlt.length + 2));
					selectedStatsAlt[selectedStatsAlt.length - 2] = selectedStats[selectedIndex * 2];
					selectedStatsAlt[selectedStatsAlt.length - 1] = cursorStep;
				}
				// Taking the whole stack removes its pair and resets that panel's scroll row.
				if (cursorStep >= selectedStats[selectedIndex * 2 + 1]) {
					selectedStats = removeElement(selectedStats, selectedIndex, 2);
					frameCounter = 0;
				} else {
					selectedStats[selectedIndex * 2 + 1] -= cursorStep;
				}
				// Moving units right adds their cost to maxHealth, and moving them left subtracts
				// it.
				maxHealth += scoreDisplay;
			} else {
				int found = 0;
				for (int idx = 0; idx < (selectedStats.length / 2); idx++) {
					// Moving into an existing stack is allowed only while it stays at or below
					// 120, on either side. Otherwise the units form a new pair.
					if (selectedStats[idx * 2] == selectedStatsAlt[selectedIndex * 2] &&
							selectedStats[idx * 2 + 1] + cursorStep <= 0x78) {
						found = 1;
						selectedStats[idx * 2 + 1] += cursorStep;
						break;
					}
				}
				if (found == 0) {
					selectedStats = resizeBytes(selectedStats, (selectedStats.length + 2));
					selectedStats[selectedStats.length - 2] = selectedStatsAlt[selectedIndex * 2];
					selectedStats[selectedStats.length - 1] = cursorStep;
				}
				if (cursorStep >= selectedStatsAlt[selectedIndex * 2 + 1]) {
					selectedStatsAlt = removeElement(selectedStatsAlt, selectedIndex, 2);
					rightOffset = 0;
				} else {
					selectedStatsAlt[selectedIndex * 2 + 1] -= cursorStep;
				}
				maxHealth -= scoreDisplay;
			}
			nextState = 3;
			break;
		}
		case 6: {
			if (hasFlagged || effectActive || actionTaken || flagLoaded) break;
			if (selectedIndex2 >= entryValue(0)) break;
			highlightReachable();
			targetIndex = findUnitAt((-1), cursorCol, cursorRow);
			nextState = 13;
			break;
		}
		case 8:
		case 9: {
			nextState = 1;
			break;
		}
		case 10: {
			saveSettings();
			nextState = 1;
			break;
		}
		case 12: {
			saveSettings();
			nextState = 0;
			break;
		}
		case 13: {
			nextState = 6;
			break;
		}
		case 16: {
			altLabel = null;
			altLabelWidths = null;
			nextState = bossKind;
			break;
		}
		case 18: {
			nextState = variantKind;
			break;
		}
		case 19: {
			nextState = bossKind;
			break;
		}
		case 24:
		case 25: {
			if (currentLevel != 0) {
				selectNext();
			}
			nextState = bossKind;
			break;
		}
		}
	}

	protected static final void handleAction(boolean skipMerge) {
		switch (screenState) {
		case 0: {
			if (pathDone || flagLoaded) break;
			// a second press on the path's end starts the walk
			if (pathBuffer != null &&
					cursorCol == (pathBuffer[pathBuffer.length - 2] - scrollX / cellWidth) &&
					cursorRow == (pathBuffer[pathBuffer.length - 1] - scrollY / cellHeight)) {
				flagLoaded = true;
				pathDone = true;
			}
			if (!flagLoaded) {
				pathDirty = true;
				// Screen cursor positions are turned into map cells. For example, scrollX 64 with
				// 8-pixel cells adds 8 columns.
				pathBuffer = findPath(baseGrid, gridState,
						nodeColumn(currentLevel), nodeRow(currentLevel),
						(byte) (cursorCol + scrollX / cellWidth),
						(byte) (cursorRow + scrollY / cellHeight));
				if (pathBuffer != null) {
					animating = true;
				}
			}
			break;
		}
		case 1:
		case 10:
		case 23: {
			onLeftSoftKey();
			break;
		}
		case 2:
		case 17:
		case 18: {
			// For example, gridWidth 4, row 1 and column 2 give cell 6.
			byte cell = (byte) (gridWidth * (rowOffset + frameCounter) + colOffset);
			altLabel = null;
			if (screenState == 2 || screenState == 18) {
				// Screen 2 reads entry group 1, and screen 18 reads group 2.
				int side = (screenState == 2) ? 1 : 2;
				if (cell > entryValue(0 + side) - 1) {
					break;
				}
				targetIndex = (short) (cell * 2 + entryId(0 + side));
				byte kind = entryData[targetIndex];
				iconY = entryData[targetIndex + 1];
				iconX = regionData[kind * 4];
				statDisplay = toUnsigned(regionData[kind * 4 + 1]);
				textId2 = toUnsigned(regionData[kind * 4 + 2]);
			} else {
				if (cell > entryValue(0) - 1) break;
				// merge the marked stack into this one, up to the stack cap
				if (!skipMerge && pendingAction2 != -1) {
					// While a stack is marked, a press never opens the detail screen. A press on
					// the marked stack itself, or on a different kind, leaves the mark set.
					if (pendingAction2 != cell &&
							entryData[(cell * 2)] == entryData[(pendingAction2 * 2)]) {
						// The stack cap is 25 per countBonus() step, and 125 once it exceeds 4.
						// For example, countBonus() 2 gives 75. Every cap fits in a byte.
						byte cap = (byte) ((countBonus() > 4) ? 125 : 25 * (countBonus() + 1));
						// If the sum exceeds the cap, the marked stack is filled to the cap and
						// the remainder stays in this cell. For example, 60 + 40 with cap 75
						// leaves 75 and 25. Otherwise this cell is emptied into the marked stack.
						if (entryData[(pendingAction2 * 2) + 1] + entryData[(cell * 2) + 1] > cap) {
							entryData[(cell * 2) + 1] =
									(byte) (entryData[(pendingAction2 * 2) + 1] + entryData[(cell * 2) + 1] - cap);
							entryData[(pendingAction2 * 2) + 1] = cap;
						} else {
							entryData[(pendingAction2 * 2) + 1] +=
									entryData[(cell * 2) + 1];
							clearEntries(0, cell * 2, 2);
							frameCounter = 0;
						}
						pendingAction2 = -1;
						needsRedraw = true;
					}
					break;
				}
				targetIndex = (short) (cell * 2 + entryId(0));
				showInfo((short) entryData[targetIndex], (short) entryData[targetIndex + 1], attackSkill, defenseTotal());
			}
			bossKind = screenState;
			nextState = 16;
			break;
		}
		case 7:
		case 11: {
			if (!needsRedraw) {
				nextState = bossKind;
			}
			break;
		}
		case 3: {
			byte kind;
			if (cursorCol < (mapCols / 2)) {
				if ((selectedStats == null) || (selectedStats.length == 0)) {
					break;
				}
				selectedIndex = (byte) (slotColumn + (slotRow + frameCounter) * 4);
				if ((selectedIndex * 2) > (selectedStats.length - 1)) {
					break;
				}
				kind = selectedStats[selectedIndex * 2];
				iconY = selectedStats[selectedIndex * 2 + 1];
			} else {
				if ((selectedStatsAlt == null) || (selectedStatsAlt.length == 0)) {
					break;
				}
				selectedIndex = (byte) (slotColumn - 4 + (slotRow + rightOffset) * 4);
				if ((selectedIndex * 2) > (selectedStatsAlt.length - 1)) {
					break;
				}
				kind = selectedStatsAlt[selectedIndex * 2];
				iconY = selectedStatsAlt[selectedIndex * 2 + 1];
			}
			iconX = regionData[kind * 4];
			statDisplay = toUnsigned(regionData[kind * 4 + 1]);
			textId2 = toUnsigned(regionData[kind * 4 + 2]);
			bossKind = 3;
			nextState = 16;
			break;
		}
		case 5: {
			if (blinkState == 1) {
				if (cursorStep > 0) {
					cursorStep -= 1;
				}
			} else if ((selectedPage == 0 && (cursorStep < selectedStats[selectedIndex * 2 + 1])) ||
					(selectedPage == 1 &&
							(cursorStep < selectedStatsAlt[selectedIndex * 2 + 1]) &&
							(hpDisplay * (cursorStep + 1) <= maxHealth))) {
				cursorStep += 1;
			}
			// For example, 3 units at cost 40 show 120.
			scoreDisplay = (short) (cursorStep * hpDisplay);
			break;
		}
		case 6: {
			if (nextState != -100) break;
			if (hasFlagged) {
				short unitAt = findUnitAt(currentLevel, cursorCol, cursorRow);
				// Effect 0 needs an empty cell, and every other effect needs a unit. findUnitAt
				// returns 100 for no unit.
				if (unitAt != 100 && pendingAction2 != 0 ||
						unitAt == 100 && pendingAction2 == 0) {
					if (pendingAction2 == 4 && unitAt > 100 || pendingAction2 == 3 && unitAt < 100) {
						break;
					}
					hasFlagged = false;
					wrapped = false;
					effectActive = true;
				}
				break;
			}
			if (flagLoaded || actionTaken || !dirty2) break;
			short typeId = nodeCounts[selectedIndex2 * 2];
			short unitAt = findUnitAt(currentLevel, cursorCol, cursorRow);
			if ((gridState[cursorCol][cursorRow] > 0) || (unitAt < 100)) {
				gridState = buildLocalGrid();
				pathBuffer = findPath(null, gridState, unitPositions[selectedIndex2 * 2],
						unitPositions[selectedIndex2 * 2 + 1], (byte) cursorCol, (byte) cursorRow);
				// The path holds one (column, row) pair per cell. It must not be longer than half
				// the range byte, so a byte of 10 allows 5 cells.
				if ((pathBuffer != null) && (pathBuffer.length / 2 <= (levelData[typeId * recordStride + 4] >> 1))) {
					flagLoaded = true;
					unitActed = true;
					canMove = false;
					dirty2 = false;
					break;
				} else if (isRanged(typeId)) {
					computePaths();
					if (unitAt < 100) {
						if ((pathBuffer == null) || (pathBuffer.length > 2)) {
							hoverNode = unitAt;
							actionTaken = true;
							animState[selectedIndex2] = 2;
							unitActed = true;
							canMove = false;
							dirty2 = false;
						}
					}
				}
				pathBuffer = null;
				highlightReachable();
			} else {
				highlightReachable();
			}
			break;
		}
		case 13: {
			if (cursorBlink == 0) {
				if (targetIndex != 100) {
					byte divisor = levelData[nodeCounts[targetIndex * 2] * recordStride + 2];
					// This is the count divided by the divisor, rounded up. For example, 7 with
					// divisor 3 gives 3.
					showInfo(nodeCounts[(targetIndex * 2)],
							(short) ((nodeCounts[(targetIndex * 2) + 1] + divisor - 1) / divisor),
							menuIconsA[nodeCounts[(targetIndex * 2)]],
							menuIconsB[nodeCounts[(targetIndex * 2)]]);
					bossKind = 6;
					nextState = 16;
				}
				break;
			} else if (cursorBlink == 1) {
				if (mode > 44) {
					drainSlots(2);
					currentLevel = startNode;
					if (currentLevel != 0) {
						selectNext();
					}
					pendingAction2 = -1;
					nextState = 0;
				} else {
					requestScreen(303, (short) 6, (byte) 2);
				}
			} else if (cursorBlink == 2) {
				nextState = 6;
				advanceCursor();
				stepIndex = unitPositions[(selectedIndex2 * 2)];
				stepCount = unitPositions[(selectedIndex2 * 2) + 1];
			}
			break;
		}
		case 14: {
			int[] bounds = toRect(exitList, 2);
			// The page step is the number of lines that fit in the box, minus one. For example, a
			// height of 100 with 12-pixel lines gives 7. Once the end is passed, the next press
			// picks the entry instead of paging.
			int step = ((bounds[3] - bounds[1]) / getLineHeight()) - 1;
			if (detailMode == 0) {
				if (listScroll + step < labelWidths.length - step - 1) {
					listScroll += step;
				} else {
					listScroll += step;
					detailMode += 1;
				}
				listDirty = true;
			} else {
				lastSelection = nodeArgs[tabIndex];
			}
			break;
		}
		case 15: {
			if (cursorBlink == 0) {
				nextState = 4;
			} else if (cursorBlink == 1) {
				frameCounter = 0;
				nextState = 2;
			} else if (cursorBlink == 2) {
				frameCounter = 0;
				nextState = 18;
				variantKind = 0;
			} else if (cursorBlink == 3) {
				pendingAction2 = -1;
				frameCounter = 0;
				nextState = 17;
			} else if (cursorBlink == 4) {
				nextState = 21;
			} else if (cursorBlink == 5) {
				overviewShown = true;
				animIndex = 0;
				animating = true;
				setPanelSlots(0);
				setPanelSlots(1);
				nextState = 0;
			} else if (cursorBlink == 6) {
				turnEnded = 1;
				nextState = 0;
			}
			break;
		}
		case 19: {
			if (cursorBlink == 0) {
				if (bossKind == 17) {
					// mark this stack for merging when another stack of its kind exists
					for (int i = 0; i < entryValue(0); i++) {
						if ((entryData[i * 2] == entryData[targetIndex]) &&
								(i != (targetIndex / 2))) {
							// The stored value is the byte offset halved. nextState changes only
							// if another stack of the same kind exists.
							pendingAction2 = (byte) (targetIndex / 2);
							nextState = 17;
						}
					}
				} else {
					nextState = 16;
				}
			} else if (cursorBlink == 1) {
				if (bossKind == 17) {
					// split the stack in two halves
					if (entryValue(0) < 5) {
						// The new pair goes after the last pair of group 0, and the count is
						// raised before it is written. The new stack takes the larger half: 7
						// splits into 4 new and 3 kept.
						if (entryData[targetIndex + 1] > 1) {
							entryData = insertBytes(entryData,
									subByteArray(entryData, targetIndex, 1, 2), entryIndex[0] +
											entryIndex[1] * 2, 0, 2);
							shiftIndices(0, 1, 2);
							entryData[(((entryValue(0) - 1) * 2) + 1)] =
									(byte) ((entryData[targetIndex + 1] / 2) +
											((entryData[targetIndex + 1] % 2) == 1 ? 1 : 0));
							entryData[targetIndex + 1] = (byte) (entryData[targetIndex + 1] / 2);
							frameCounter = 0;
							nextState = 17;
						}
					} else {
						requestScreen(313, (short) 17, (byte) 2);
					}
				} else if (bossKind == 18 && variantKind == 6) {
					pendingAction2 = entryData[targetIndex];
					if (blocked && pendingAction2 == 4) {
						return;
					}
					int tier = 0;
					if ((pendingAction2 == 0) || (pendingAction2 == 1) ||
							(pendingAction2 == 5) || (pendingAction2 == 8) ||
							(pendingAction2 == 27)) {
						tier = 0;
					}
					if ((pendingAction2 == 2) || (pendingAction2 == 6) ||
							(pendingAction2 == 9) || (pendingAction2 == 17)) {
						tier = 1;
					}
					if ((pendingAction2 == 3) || (pendingAction2 == 4) ||
							(pendingAction2 == 7) || (pendingAction2 == 10)) {
						tier = 2;
					}
					if ((level / 5) < tier) {
						requestScreen(320, bossKind, (byte) 2);
						return;
					} else if (bonus < (10 * (tier + 1 + tier * 2))) {
						requestScreen(319, bossKind, (byte) 2);
						return;
					}
					bonus -= (10 * (tier + 1 + tier * 2));
					// iconY still holds the count shown on the detail screen. A count of 1 removes
					// the pair.
					if (iconY == 1) {
						clearEntries(2, targetIndex, 2);
					} else {
						entryData[targetIndex + 1] -= 1;
					}
					hasFlagged = true;
					effectOnAll = false;
					animStep = 0;
					nextState = variantKind;
				} else {
					nextState = 16;
				}
			} else if (cursorBlink == 2) {
				labelWidths = wrapTextById(312, 216);
				nextState = 22;
			}
			break;
		}
		case 20: {
			setPanelSlots(0);
			if (cursorBlink == 2) {
				// The low 10 bits of nodeInfo[1] are kept and baseValue goes in the bits above
				// them, to be read back with >> 10. Only values 0 to 31 come back unchanged,
				// because bit 15 is the sign of the short. For example, 12 is stored as 12288 plus
				// the low bits.
				nodeInfo[1] = (short) ((nodeInfo[1] & 0x03ff) | (baseValue << 10));
				// Returns to the main menu with the row offset for the current menuVariant.
				menuIndex = 2 - menuVariant;
				nextState = 1;
			}
			if (cursorBlink == 0) {
				nodeInfo[1] = (short) ((nodeInfo[1] & 0x03ff) | (baseValue << 10));
				saveGame();
				requestScreen(314, (short) 0, (byte) 2);
			}
			if (cursorBlink == 1) {
				loadGame(false);
				pendingMap = (byte) (nodeInfo[1] >> 10);
			}
			break;
		}
		case 22: {
			if (cursorBlink == 0) {
				// The originating screen chooses the group the pair is removed from: 2 uses group
				// 1, 18 uses group 2, and 17 uses group 0.
				if (bossKind == 2) {
					clearEntries(1, targetIndex, 2);
				} else if (bossKind == 18) {
					clearEntries(2, targetIndex, 2);
				} else if (bossKind == 17) {
					frameCounter = 0;
					clearEntries(0, targetIndex, 2);
				}
			}
			nextState = bossKind;
			break;
		}
		}
	}


    static short bossKindState;

    // Starts a worker thread in the given mode and waits until it has taken the mode over.
    public static final void startTask(int mode) {
        pendingMode = mode;
        new Thread(instance).start();
        // Spins until run has copied the mode, so the next call cannot overwrite it first. A mode
        // of 0 returns at once and the thread then runs no case until GameMidlet.quit.
        while (pendingMode != 0) {
            Thread.yield();
        }
    }

    public final void run() {
        int mode = pendingMode;
        // Clearing the mode releases the caller waiting in startTask.
        pendingMode = 0;
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        while (!GameMidlet.quit) {
            switch (mode) {
                case -2:
                    synchronized (this) {
                        // Stays idle until loadProgress is set to 0, then does one step per pass;
                        // numbers without a step still advance the counter.
                        if (loadProgress >= 0) {
                            try {
                                if (loadProgress == 0) {
                                    loadMusic();
                                }

                                if (loadProgress == 1) {
                                    loadRegions();
                                }

                                if (loadProgress == 4) {
                                    loadFrameData();
                                }

                                if (loadProgress == 5) {
                                    DataInputStream stream = openResource("i0.bin");
                                    byte layerCount = stream.readByte();
                                    levelLayers = new byte[layerCount][][];
                                    for (int i = 0; i < layerCount; i++) {
                                        // Each layer is stored as a rows and columns short
                                        // followed by rows times columns bytes, row after row.
                                        levelLayers[i] = new byte[stream.readShort()][stream.readShort()];
                                        for (int j = 0; j < levelLayers[i].length; j++) {
                                            levelLayers[i][j] = readBytes(stream, levelLayers[i][0].length);
                                        }
                                    }
                                    stream.close();
                                }

                                if (loadProgress == 7) {
                                    loadSettings();
                                }

                                if (loadProgress == 8) {
                                    loadImage(3);
                                }

                                if (loadProgress == 9) {
                                    // mapCols and mapRows2 were fixed from the 8-pixel cells at
                                    // class load: 32 by 40 cells, a 256 by 320 image. Changing
                                    // cellWidth later does not resize them.
                                    backBuffer = Image.createImage(mapCols * cellWidth, mapRows2 * cellHeight);
                                    backGraphics = backBuffer.getGraphics();
                                    backGraphics.setFont(font);
                                    needsRedraw = true;
                                }

                                // Only reached when the step succeeded; a failure ends the app
                                // without advancing.
                                loadProgress++;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                GameMidlet.app.destroyApp(true);
                            }
                        }
                    }
                    break;
                case -1:
                    synchronized (this) {
                        // Holds the lock across the sleep so repaint requests never overlap a
                        // loading step.
                        repaint();
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException e) {
                        }
                    }
                    break;
            }
            Thread.yield();
        }
    }

    protected final void showNotify() {
        try {
            if (screenState == 19) {
                nextState = bossKind;
            }
            if (screenState == 13) {
                nextState = 6;
            }
            if (screenState == 15 || screenState == 20) {
                nextState = 0;
            }

            // Runs after the state mapping above, so it overrides whatever nextState was chosen
            // there.
            if (overviewShown) {
                rowStep = 2;
                nextState = 0;
                GameCanvas.loadStateTiles(nextState);
                overviewShown = false;
            }
            wasShown = true;

            needsRedraw = true;

            // Settings are read back every time the canvas is shown.
            loadSettings();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected final void hideNotify() {
        SoundPlayer.stopCurrent();
    }

    public static final int mapCode(int code) {
        // The table holds key and value pairs; the first match wins and an unknown code gives 0.
        for (int i = 0; i < codeTable.length / 2; i++) {
            if (codeTable[i * 2] == code) {
                return codeTable[i * 2 + 1];
            }
        }
        return 0;
    }

    // Shrinks the entries of list 0 and returns the (id, amount) pairs that were taken away.
    public static final short[] drainSlots(int divisor) {
        dirty = false;
        byte[] sizes = new byte[10];
        short[] rest = new short[0];
        int usedCount = 0, emptyCount = 0;
        for (int i = 0; i < entryValue(0); i++) {
            if (nodeCounts[i * 2 + 1] > 0) {
                // Subtracting emptyCount closes the gaps left by empty entries, so kept pairs stay
                // contiguous.
                sizes[(i - emptyCount) * 2] = (byte) nodeCounts[i * 2];
                byte stride = levelData[nodeCounts[i * 2] * recordStride + 2];
                // Rounds the amount up to whole strides, e.g. amount 7 with stride 3 gives 3
                // units; with divisor 2 that keeps 1, and a single unit is always kept whole. A
                // divisor of 0 throws once units exceed 1.
                int units = (nodeCounts[i * 2 + 1] + stride - 1) / stride;
                sizes[(i - emptyCount) * 2 + 1] = (byte) (units > 1 ? units / divisor : units);
                if (entryData[i * 2 + 1] > sizes[(i - emptyCount) * 2 + 1]) {
                    rest = insertShorts(rest, new short[]{(short) entryData[i * 2], (short) (entryData[i * 2 + 1] - sizes[(i - emptyCount) * 2 + 1])}, rest.length, 1, 0);
                }
                usedCount++;
            } else {
                // Entries with no amount are handed back whole and dropped from the packed list.
                rest = insertShorts(rest, new short[]{(short) entryData[i * 2], (short) entryData[i * 2 + 1]}, rest.length, 1, 0);
                emptyCount++;
            }
        }
        // sizes holds at most 5 pairs, so more than 5 non-empty entries in list 0 throws before
        // this point; the packed list keeps only the usedCount non-empty pairs.
        byte[] packed = resizeBytes(sizes, usedCount * 2);
        entryData = insertBytes(entryData, packed, entryId(0), entryValue(0), 2);
        // The change in count (new minus old) is taken from entryValue(0) before the indices are
        // shifted.
        shiftIndices(0, usedCount - entryValue(0), 2);
        return rest;
    }

    public static final void saveRecord(ByteArrayOutputStream stream, String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // Always uses record 1; on a fresh store setRecord throws and addRecord creates
                // the first record, which gets ID 1. Every failure is ignored without notice.
                store.setRecord(1, stream.toByteArray(), 0, stream.size());
            } catch (RecordStoreException rme) {
                store.addRecord(stream.toByteArray(), 0, stream.size());
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
        }
    }

    public static final void saveSettings() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeBoolean(SoundPlayer.soundEnabled);
            out.writeBoolean(SoundPlayer.vibrationEnabled);
            out.writeByte(GameCanvas.difficulty);
            out.writeByte(GameCanvas.gameSpeed);
            out.writeBoolean(showBattleGrid);
            // navigator must be set before this; a null here is not an IOException and escapes
            // this method.
            navigator.saveState(out);
            saveRecord(buffer, "S");
        } catch (IOException ex) {
        }
    }

    public static final void loadSettings() {
        if (recordExists("S")) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("S", false);
                // Fields are read in the order saveSettings writes them; a short or broken record
                // leaves the fields read so far applied and silently drops the rest.
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                SoundPlayer.setSoundEnabled(stream.readBoolean());
                SoundPlayer.setVibrationEnabled(stream.readBoolean());
                difficulty = stream.readByte();
                gameSpeed = stream.readByte();
                showBattleGrid = stream.readBoolean();
                navigator.loadState(stream);
                store.closeRecordStore();
            } catch (Exception ex) {
                // A failed read leaves the store open; it is closed here.
                try { store.closeRecordStore(); } catch (Exception e) {}
            }
        }
    }

    public static final void saveGame() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(difficulty);
            // loadGame reads and discards this length byte before readUTF, so the two must stay in
            // step; every field here must keep the order loadGame reads it in.
            out.writeByte(playerLabel.length());
            out.writeUTF(playerLabel);
            // Ints are written as shorts, so values outside -32768..32767 wrap on reload.
            out.writeShort(maxHealth);
            out.writeShort(bonus);
            out.writeShort(brightness);
            out.writeByte(level);
            out.writeShort(experience);
            out.writeByte(bonusBase);
            out.writeByte(attackSkill);
            out.writeByte(defenseSkill);
            out.writeByte(magicSkill);
            out.writeShort(bonus2);
            out.writeByte(bitmapFlags.length);
            out.write(bitmapFlags);
            out.writeByte(itemCounts.length);
            out.write(itemCounts);
            // Packs baseValue into bits 10 to 15 of nodeInfo[1] and keeps its low 10 bits, so only
            // 0..63 fits; e.g. 0x0123 with baseValue 12 becomes 0x3123.
            nodeInfo[1] = (short) ((nodeInfo[1] & 0x3FF) | (baseValue << 10));
            out.writeShort(nodeInfo.length);
            for (int i = 0; i < nodeInfo.length; i++) {
                out.writeShort(nodeInfo[i]);
            }
            out.writeShort(entryData.length);
            out.write(entryData);
            out.writeShort(entryIndex.length);
            for (int i = 0; i < entryIndex.length; i++) {
                out.writeShort(entryIndex[i]);
            }
            saveRecord(buffer, "G");
        } catch (IOException ex) {
        }
    }

    public static final void loadGame(boolean partial) {
        if (recordExists("G")) {
            // A full load first rebuilds level and state data, then overwrites the saved parts
            // from the record.
            if (!partial) {
                loadLevelData();
                loadStateData();
            }
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("G", false);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                difficulty = stream.readByte();
                // A partial load restores only difficulty and leaves the rest of the game state as
                // it is.
                if (!partial) {
                    // Skips the label length byte written ahead of the UTF string.
                    stream.readByte();
                    playerLabel = DataInputStream.readUTF(stream);
                    maxHealth = stream.readShort();
                    bonus = stream.readShort();
                    brightness = stream.readShort();
                    level = stream.readByte();
                    experience = stream.readShort();
                    bonusBase = stream.readByte();
                    attackSkill = stream.readByte();
                    defenseSkill = stream.readByte();
                    magicSkill = stream.readByte();
                    bonus2 = stream.readShort();
                    bitmapFlags = readBytes(stream, stream.readByte());
                    itemCounts = readBytes(stream, stream.readByte());
                    nodeInfo = readShorts(stream, stream.readShort());
                    entryData = readBytes(stream, stream.readShort());
                    entryIndex = readShorts(stream, stream.readShort());
                    store.closeRecordStore();

                    scrollX2 = 0;
                    scrollY2 = 0;
                    cursorIndex = 0;
                } else {
                    store.closeRecordStore();
                }
            } catch (Exception ex) {
                // A failed read leaves the store open; it is closed here.
                try { store.closeRecordStore(); } catch (Exception e) {}
            }
        }
    }

    public static final boolean recordExists(String name) {
        try {
            // Opening with create set to false throws when the store is missing, which is the only
            // way this returns false.
            RecordStore.openRecordStore(name, false).closeRecordStore();
            return true;
        } catch (Exception ex) {

        }
        return false;
    }

    public static final void loadRegions() {
        try {
            DataInputStream stream = openResource("r_0.bin");
            textOffsets = readShorts(stream, stream.readUnsignedShort());
            textData = stream.readUTF();

            int count = stream.readUnsignedByte();
            iconOffsetX = readBytes(stream, count);
            iconOffsetY = readBytes(stream, count);
            lineGaps = readBytes(stream, count);
            // The line height is fixed, and the byte stored for it in the file is skipped.
            lineHeight = 18;
            stream.readByte();
            defaultGap = stream.readByte();
            charSpacing = stream.readByte();
            imageCache[0] = loadImage(0);

            short nodes = (short) stream.readShort();
            int maxType = 0;
            imageIndex = new byte[nodes];
            // Four shorts per node, found at index node times 4.
            frameRects = new short[nodes << 2];
            frameFlips = new short[nodes];
            System.out.println("n=" + nodes);
            for (int i = 0; i < nodes; i++) {
                imageIndex[i] = (byte) stream.readByte();
                maxType = Math.max(maxType, imageIndex[i]);
                frameRects[(i << 2) + 0] = (short) stream.readShort();
                frameRects[(i << 2) + 1] = (short) stream.readShort();
                frameRects[(i << 2) + 2] = (short) stream.readShort();
                frameRects[(i << 2) + 3] = (short) stream.readShort();
                frameFlips[i] = (short) stream.readShort();
            }

            short links = stream.readShort();
            System.out.println("n=" + links);
            regionLinks = new short[links];
            for (int i = 0; i < links; i++) {
                regionLinks[i] = (short) stream.readShort();
            }

            short extras = stream.readShort();
            System.out.println("n=" + extras);
            // Room for four shorts per entry, but only three are read, so every fourth slot stays
            // 0.
            regionExtras = new short[extras << 2];
            for (int i = 0; i < extras; i++) {
                regionExtras[(i << 2) + 0] = (short) stream.readShort();
                regionExtras[(i << 2) + 1] = (short) stream.readShort();
                regionExtras[(i << 2) + 2] = (short) stream.readShort();
            }
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final void loadMusic() {
        try {
            musicTracks = new SoundPlayer[7];
            // Tracks are named 0.mid to 6.mid; one that fails to load keeps no player.
            for (int i = 0; i < 7; i++) {
                musicTracks[i] = new SoundPlayer(i + ".mid");
            }
        } catch (Exception ex) {
        }
    }
}
