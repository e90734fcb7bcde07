import javax.microedition.lcdui.Canvas;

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
}
