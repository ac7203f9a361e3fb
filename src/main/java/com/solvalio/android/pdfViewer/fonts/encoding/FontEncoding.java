/*
 * Builds shared single-byte encodings and a glyph name to Unicode mapping from compact text tables
 * in a static initializer. GLYPHS is split into name and hex code pairs that fill glyphChars and
 * its reverse, charGlyphs. Each encoding table is then parsed by the private constructor, which
 * resolves every name through toUnicode, so glyphChars must be filled before the encodings are
 * built, as the order in the static block ensures. Each FontEncoding keeps code-to-name and
 * code-to-char arrays plus a char-to-code map; getCharacter and decode go from bytes to text,
 * getCode and encode go back.
 */
package com.solvalio.android.pdfViewer.fonts.encoding;

import java.util.HashMap;

/**
 * A single-byte font encoding: maps codes 0..255 to glyph names and, through the names, to
 * Unicode characters. Also holds the glyph names of the standard encodings and their characters.
 */
public class FontEncoding {

	/*
	 * Encoding tables: a number sets the code of the next name, and each name takes the code after
	 * the previous one.
	 */
	private static final String STANDARD = "32 space exclam quotedbl numbersign dollar percent ampersand quoteright parenleft parenright " +
			"asterisk plus comma hyphen period slash zero one two three four five six seven eight nine colon " +
			"semicolon less equal greater question at A B C D E F G H I J K L M N O P Q R S T U V W X Y Z " +
			"bracketleft backslash bracketright asciicircum underscore quoteleft a b c d e f g h i j k l m n o p " +
			"q r s t u v w x y z braceleft bar braceright asciitilde 161 exclamdown cent sterling fraction yen " +
			"florin section currency quotesingle quotedblleft guillemotleft guilsinglleft guilsinglright fi fl " +
			"177 endash dagger daggerdbl periodcentered 182 paragraph bullet quotesinglbase quotedblbase " +
			"quotedblright guillemotright ellipsis perthousand 191 questiondown 193 grave acute circumflex tilde " +
			"macron breve dotaccent dieresis 202 ring cedilla 205 hungarumlaut ogonek caron emdash 225 AE 227 " +
			"ordfeminine 232 Lslash Oslash OE ordmasculine 241 ae 245 dotlessi 248 lslash oslash oe germandbls ";
	/**
	 * Names may repeat: space sits at 32 and again at 160, hyphen at 45 and at 173.
	 */
	private static final String WIN_ANSI = "32 space exclam quotedbl numbersign dollar percent ampersand quotesingle parenleft parenright " +
			"asterisk plus comma hyphen period slash zero one two three four five six seven eight nine colon " +
			"semicolon less equal greater question at A B C D E F G H I J K L M N O P Q R S T U V W X Y Z " +
			"bracketleft backslash bracketright asciicircum underscore grave a b c d e f g h i j k l m n o p q r " +
			"s t u v w x y z braceleft bar braceright asciitilde 128 Euro 130 quotesinglbase florin quotedblbase " +
			"ellipsis dagger daggerdbl circumflex perthousand Scaron guilsinglleft OE 142 Zcaron 145 quoteleft " +
			"quoteright quotedblleft quotedblright bullet endash emdash tilde trademark scaron guilsinglright oe " +
			"158 zcaron Ydieresis space exclamdown cent sterling currency yen brokenbar section dieresis " +
			"copyright ordfeminine guillemotleft logicalnot hyphen registered macron degree plusminus " +
			"twosuperior threesuperior acute mu paragraph periodcentered cedilla onesuperior ordmasculine " +
			"guillemotright onequarter onehalf threequarters questiondown Agrave Aacute Acircumflex Atilde " +
			"Adieresis Aring AE Ccedilla Egrave Eacute Ecircumflex Edieresis Igrave Iacute Icircumflex Idieresis " +
			"Eth Ntilde Ograve Oacute Ocircumflex Otilde Odieresis multiply Oslash Ugrave Uacute Ucircumflex " +
			"Udieresis Yacute Thorn germandbls agrave aacute acircumflex atilde adieresis aring ae ccedilla " +
			"egrave eacute ecircumflex edieresis igrave iacute icircumflex idieresis eth ntilde ograve oacute " +
			"ocircumflex otilde odieresis divide oslash ugrave uacute ucircumflex udieresis yacute thorn " +
			"ydieresis ";
	/**
	 * DEL at 127 has no entry in GLYPHS, so that code keeps its name but gets character 0 and no
	 * reverse entry.
	 */
	private static final String MAC_ROMAN = "32 space exclam quotedbl numbersign dollar percent ampersand quotesingle parenleft parenright " +
			"asterisk plus comma hyphen period slash zero one two three four five six seven eight nine colon " +
			"semicolon less equal greater question at A B C D E F G H I J K L M N O P Q R S T U V W X Y Z " +
			"bracketleft backslash bracketright asciicircum underscore grave a b c d e f g h i j k l m n o p q r " +
			"s t u v w x y z braceleft bar braceright asciitilde DEL Adieresis Aring Ccedilla Eacute Ntilde " +
			"Odieresis Udieresis aacute agrave acircumflex adieresis atilde aring ccedilla eacute egrave " +
			"ecircumflex edieresis iacute igrave icircumflex idieresis ntilde oacute ograve ocircumflex " +
			"odieresis otilde uacute ugrave ucircumflex udieresis dagger degree cent sterling section bullet " +
			"paragraph germandbls registered copyright trademark acute dieresis notequal AE Oslash infinity " +
			"plusminus lessequal greaterequal yen mu partialdiff summation product pi integral ordfeminine " +
			"ordmasculine Omega ae oslash questiondown exclamdown logicalnot radical florin approxequal Delta " +
			"guillemotleft guillemotright ellipsis nbspace Agrave Atilde Otilde OE oe endash emdash quotedblleft " +
			"quotedblright quoteleft quoteright divide lozenge ydieresis Ydieresis fraction currency " +
			"guilsinglleft guilsinglright fi fl daggerdbl periodcentered quotesinglbase quotedblbase perthousand " +
			"Acircumflex Ecircumflex Aacute Edieresis Egrave Iacute Icircumflex Idieresis Igrave Oacute " +
			"Ocircumflex apple Ograve Uacute Ucircumflex Ugrave dotlessi circumflex tilde macron breve dotaccent " +
			"ring cedilla hungarumlaut ogonek caron ";
	/**
	 * Starting at 24 puts the accents on codes 24 to 31 and space on 32; the jumps to 128 and 174
	 * leave 127 and 173 without names.
	 */
	private static final String PDF_DOC = "24 breve caron circumflex dotaccent hungarumlaut ogonek ring tilde space exclam quotedbl numbersign " +
			"dollar percent ampersand quotesingle parenleft parenright asterisk plus comma hyphen period slash " +
			"zero one two three four five six seven eight nine colon semicolon less equal greater question at A " +
			"B C D E F G H I J K L M N O P Q R S T U V W X Y Z bracketleft backslash bracketright asciicircum " +
			"underscore grave a b c d e f g h i j k l m n o p q r s t u v w x y z braceleft bar braceright " +
			"asciitilde 128 bullet dagger daggerdbl ellipsis emdash endash florin fraction guilsinglleft " +
			"guilsinglright minus perthousand quotedblbase quotedblleft quotedblright quoteleft quoteright " +
			"quotesinglbase trademark fi fl Lslash OE Scaron Ydieresis Zcaron dotlessi lslash oe scaron zcaron " +
			"160 Euro exclamdown cent sterling currency yen brokenbar section dieresis copyright ordfeminine " +
			"guillemotleft logicalnot 174 registered macron degree plusminus twosuperior threesuperior acute mu " +
			"paragraph periodcentered cedilla onesuperior ordmasculine guillemotright onequarter onehalf " +
			"threequarters questiondown Agrave Aacute Acircumflex Atilde Adieresis Aring AE Ccedilla Egrave " +
			"Eacute Ecircumflex Edieresis Igrave Iacute Icircumflex Idieresis Eth Ntilde Ograve Oacute " +
			"Ocircumflex Otilde Odieresis multiply Oslash Ugrave Uacute Ucircumflex Udieresis Yacute Thorn " +
			"germandbls agrave aacute acircumflex atilde adieresis aring ae ccedilla egrave eacute ecircumflex " +
			"edieresis igrave iacute icircumflex idieresis eth ntilde ograve oacute ocircumflex otilde odieresis " +
			"divide oslash ugrave uacute ucircumflex udieresis yacute thorn ydieresis ";
	/**
	 * Most names here are symbol names resolved through GLYPHS, e.g. Alpha lands on code 65.
	 */
	private static final String SYMBOL = "32 space exclam universal numbersign existential percent ampersand suchthat parenleft parenright " +
			"asteriskmath plus comma minus period slash zero one two three four five six seven eight nine colon " +
			"semicolon less equal greater question congruent Alpha Beta Chi Delta Epsilon Phi Gamma Eta Iota " +
			"theta1 Kappa Lambda Mu Nu Omicron Pi Theta Rho Sigma Tau Upsilon sigma1 Omega Xi Psi Zeta " +
			"bracketleft therefore bracketright perpendicular underscore radicalex alpha beta chi delta epsilon " +
			"phi gamma eta iota phi1 kappa lambda mu nu omicron pi theta rho sigma tau upsilon omega1 omega xi " +
			"psi zeta braceleft bar braceright similar 160 Euro Upsilon1 minute lessequal fraction infinity " +
			"florin club diamond heart spade arrowboth arrowleft arrowup arrowright arrowdown degree plusminus " +
			"second greaterequal multiply proportional partialdiff bullet divide notequal equivalence " +
			"approxequal ellipsis arrowvertex arrowhorizex carriagereturn aleph Ifraktur Rfraktur weierstrass " +
			"circlemultiply circleplus emptyset intersection union propersuperset reflexsuperset notsubset " +
			"propersubset reflexsubset element notelement angle gradient registerserif copyrightserif " +
			"trademarkserif product radical dotmath logicalnot logicaland logicalor arrowdblboth arrowdblleft " +
			"arrowdblup arrowdblright arrowdbldown lozenge angleleft registersans copyrightsans trademarksans " +
			"summation parenlefttp parenleftex parenleftbt bracketlefttp bracketleftex bracketleftbt bracelefttp " +
			"braceleftmid braceleftbt braceex 241 angleright integral integraltp integralex integralbt " +
			"parenrighttp parenrightex parenrightbt bracketrighttp bracketrightex bracketrightbt bracerighttp " +
			"bracerightmid bracerightbt ";
	/**
	 * Every dingbat name such as a1, here at 33, gets its character only through its GLYPHS entry.
	 */
	private static final String ZAPF_DINGBATS = "32 space a1 a2 a202 a3 a4 a5 a119 a118 a117 a11 a12 a13 a14 a15 a16 a105 a17 a18 a19 a20 a21 a22 " +
			"a23 a24 a25 a26 a27 a28 a6 a7 a8 a9 a10 a29 a30 a31 a32 a33 a34 a35 a36 a37 a38 a39 a40 a41 a42 a43 " +
			"a44 a45 a46 a47 a48 a49 a50 a51 a52 a53 a54 a55 a56 a57 a58 a59 a60 a61 a62 a63 a64 a65 a66 a67 a68 " +
			"a69 a70 a71 a72 a73 a74 a203 a75 a204 a76 a77 a78 a79 a81 a82 a83 a84 a97 a98 a99 a100 128 a89 a90 " +
			"a93 a94 a91 a92 a205 a85 a206 a86 a87 a88 a95 a96 161 a101 a102 a103 a104 a106 a107 a108 a112 a111 " +
			"a110 a109 a120 a121 a122 a123 a124 a125 a126 a127 a128 a129 a130 a131 a132 a133 a134 a135 a136 a137 " +
			"a138 a139 a140 a141 a142 a143 a144 a145 a146 a147 a148 a149 a150 a151 a152 a153 a154 a155 a156 a157 " +
			"a158 a159 a160 a161 a163 a164 a196 a165 a192 a166 a167 a168 a169 a170 a171 a172 a173 a162 a174 a175 " +
			"a176 a177 a178 a179 a193 a180 a199 a181 a200 a182 241 a201 a183 a184 a197 a185 a194 a198 a186 a195 " +
			"a187 a188 a189 a190 a191 ";
	/**
	 * Alternating glyph name and hexadecimal code, e.g. "A 41" maps A to U+0041; when two names
	 * share a code, the one listed first becomes the reverse entry, so nbspace rather than
	 * nonbreakingspace is the name of U+00A0.
	 */
	private static final String GLYPHS = "A 41 AE c6 Aacute c1 Acircumflex c2 Adieresis c4 Agrave c0 Alpha 391 Aring c5 Atilde c3 B 42 Beta " +
			"392 C 43 Cacute 106 Ccaron 10c Ccedilla c7 Chi 3a7 D 44 Delta 2206 E 45 Eacute c9 Ecircumflex ca " +
			"Edieresis cb Egrave c8 Epsilon 395 Eta 397 Eth d0 Euro 20ac F 46 G 47 Gamma 393 Gbreve 11e H 48 I " +
			"49 Iacute cd Icircumflex ce Idieresis cf Idotaccent 130 Ifraktur 2111 Igrave cc Iota 399 J 4a K 4b " +
			"Kappa 39a L 4c Lambda 39b Lslash 141 M 4d Mu 39c N 4e Ntilde d1 Nu 39d O 4f OE 152 Oacute d3 " +
			"Ocircumflex d4 Odieresis d6 Ograve d2 Omega 2126 Omicron 39f Oslash d8 Otilde d5 P 50 Phi 3a6 Pi " +
			"3a0 Psi 3a8 Q 51 R 52 Rfraktur 211c Rho 3a1 S 53 Scaron 160 Scedilla 15e Sigma 3a3 T 54 Tau 3a4 " +
			"Theta 398 Thorn de U 55 Uacute da Ucircumflex db Udieresis dc Ugrave d9 Upsilon 3a5 Upsilon1 3d2 V " +
			"56 W 57 X 58 Xi 39e Y 59 Yacute dd Ydieresis 178 Z 5a Zcaron 17d Zeta 396 a 61 a1 2701 a10 2721 " +
			"a100 275e a101 2761 a102 2762 a103 2763 a104 2764 a105 2710 a106 2765 a107 2766 a108 2767 a109 2660 " +
			"a11 261b a110 2665 a111 2666 a112 2663 a117 2709 a118 2708 a119 2707 a12 261e a120 2460 a121 2461 " +
			"a122 2462 a123 2463 a124 2464 a125 2465 a126 2466 a127 2467 a128 2468 a129 2469 a13 270c a130 2776 " +
			"a131 2777 a132 2778 a133 2779 a134 277a a135 277b a136 277c a137 277d a138 277e a139 277f a14 270d " +
			"a140 2780 a141 2781 a142 2782 a143 2783 a144 2784 a145 2785 a146 2786 a147 2787 a148 2788 a149 2789 " +
			"a15 270e a150 278a a151 278b a152 278c a153 278d a154 278e a155 278f a156 2790 a157 2791 a158 2792 " +
			"a159 2793 a16 270f a160 2794 a161 2192 a162 27a3 a163 2194 a164 2195 a165 2799 a166 279b a167 279c " +
			"a168 279d a169 279e a17 2711 a170 279f a171 27a0 a172 27a1 a173 27a2 a174 27a4 a175 27a5 a176 27a6 " +
			"a177 27a7 a178 27a8 a179 27a9 a18 2712 a180 27ab a181 27ad a182 27af a183 27b2 a184 27b3 a185 27b5 " +
			"a186 27b8 a187 27ba a188 27bb a189 27bc a19 2713 a190 27bd a191 27be a192 279a a193 27aa a194 27b6 " +
			"a195 27b9 a196 2798 a197 27b4 a198 27b7 a199 27ac a2 2702 a20 2714 a200 27ae a201 27b1 a202 2703 " +
			"a203 2750 a204 2752 a205 276e a206 2770 a21 2715 a22 2716 a23 2717 a24 2718 a25 2719 a26 271a a27 " +
			"271b a28 271c a29 2722 a3 2704 a30 2723 a31 2724 a32 2725 a33 2726 a34 2727 a35 2605 a36 2729 a37 " +
			"272a a38 272b a39 272c a4 260e a40 272d a41 272e a42 272f a43 2730 a44 2731 a45 2732 a46 2733 a47 " +
			"2734 a48 2735 a49 2736 a5 2706 a50 2737 a51 2738 a52 2739 a53 273a a54 273b a55 273c a56 273d a57 " +
			"273e a58 273f a59 2740 a6 271d a60 2741 a61 2742 a62 2743 a63 2744 a64 2745 a65 2746 a66 2747 a67 " +
			"2748 a68 2749 a69 274a a7 271e a70 274b a71 25cf a72 274d a73 25a0 a74 274f a75 2751 a76 25b2 a77 " +
			"25bc a78 25c6 a79 2756 a8 271f a81 25d7 a82 2758 a83 2759 a84 275a a85 276f a86 2771 a87 2772 a88 " +
			"2773 a89 2768 a9 2720 a90 2769 a91 276c a92 276d a93 276a a94 276b a95 2774 a96 2775 a97 275b a98 " +
			"275c a99 275d aacute e1 acircumflex e2 acute b4 adieresis e4 ae e6 agrave e0 aleph 2135 alpha 3b1 " +
			"ampersand 26 angle 2220 angleleft 2329 angleright 232a apple f8ff approxequal 2248 aring e5 " +
			"arrowboth 2194 arrowdblboth 21d4 arrowdbldown 21d3 arrowdblleft 21d0 arrowdblright 21d2 arrowdblup " +
			"21d1 arrowdown 2193 arrowhorizex f8e7 arrowleft 2190 arrowright 2192 arrowup 2191 arrowvertex f8e6 " +
			"asciicircum 5e asciitilde 7e asterisk 2a asteriskmath 2217 at 40 atilde e3 b 62 backslash 5c bar 7c " +
			"beta 3b2 braceex f8f4 braceleft 7b braceleftbt f8f3 braceleftmid f8f2 bracelefttp f8f1 braceright " +
			"7d bracerightbt f8fe bracerightmid f8fd bracerighttp f8fc bracketleft 5b bracketleftbt f8f0 " +
			"bracketleftex f8ef bracketlefttp f8ee bracketright 5d bracketrightbt f8fb bracketrightex f8fa " +
			"bracketrighttp f8f9 breve 2d8 brokenbar a6 bullet 2022 c 63 cacute 107 caron 2c7 carriagereturn " +
			"21b5 ccaron 10d ccedilla e7 cedilla b8 cent a2 chi 3c7 circlemultiply 2297 circleplus 2295 " +
			"circumflex 2c6 club 2663 colon 3a comma 2c congruent 2245 copyright a9 copyrightsans f8e9 " +
			"copyrightserif f6d9 currency a4 d 64 dagger 2020 daggerdbl 2021 dcroat 111 degree b0 delta 3b4 " +
			"diamond 2666 dieresis a8 divide f7 dollar 24 dotaccent 2d9 dotlessi 131 dotmath 22c5 e 65 eacute e9 " +
			"ecircumflex ea edieresis eb egrave e8 eight 38 element 2208 ellipsis 2026 emdash 2014 emptyset 2205 " +
			"endash 2013 epsilon 3b5 equal 3d equivalence 2261 eta 3b7 eth f0 exclam 21 exclamdown a1 " +
			"existential 2203 f 66 fi fb01 five 35 fl fb02 florin 192 four 34 fraction 2044 franc 20a3 g 67 " +
			"gamma 3b3 gbreve 11f germandbls df gradient 2207 grave 60 greater 3e greaterequal 2265 " +
			"guillemotleft ab guillemotright bb guilsinglleft 2039 guilsinglright 203a h 68 heart 2665 " +
			"hungarumlaut 2dd hyphen 2d i 69 iacute ed icircumflex ee idieresis ef igrave ec infinity 221e " +
			"integral 222b integralbt 2321 integralex f8f5 integraltp 2320 intersection 2229 iota 3b9 j 6a k 6b " +
			"kappa 3ba l 6c lambda 3bb less 3c lessequal 2264 logicaland 2227 logicalnot ac logicalor 2228 " +
			"lozenge 25ca lslash 142 m 6d macron af minus 2212 minute 2032 mu b5 multiply d7 n 6e nbspace a0 " +
			"nine 39 nonbreakingspace a0 notelement 2209 notequal 2260 notsubset 2284 ntilde f1 nu 3bd " +
			"numbersign 23 o 6f oacute f3 ocircumflex f4 odieresis f6 oe 153 ogonek 2db ograve f2 omega 3c9 " +
			"omega1 3d6 omicron 3bf one 31 onehalf bd onequarter bc onesuperior b9 ordfeminine aa ordmasculine " +
			"ba oslash f8 otilde f5 p 70 paragraph b6 parenleft 28 parenleftbt f8ed parenleftex f8ec parenlefttp " +
			"f8eb parenright 29 parenrightbt f8f8 parenrightex f8f7 parenrighttp f8f6 partialdiff 2202 percent " +
			"25 period 2e periodcentered b7 perpendicular 22a5 perthousand 2030 phi 3c6 phi1 3d5 pi 3c0 plus 2b " +
			"plusminus b1 product 220f propersubset 2282 propersuperset 2283 proportional 221d psi 3c8 q 71 " +
			"question 3f questiondown bf quotedbl 22 quotedblbase 201e quotedblleft 201c quotedblright 201d " +
			"quoteleft 2018 quoteright 2019 quotesinglbase 201a quotesingle 27 r 72 radical 221a radicalex f8e5 " +
			"reflexsubset 2286 reflexsuperset 2287 registered ae registersans f8e8 registerserif f6da rho 3c1 " +
			"ring 2da s 73 scaron 161 scedilla 15f second 2033 section a7 semicolon 3b seven 37 sigma 3c3 sigma1 " +
			"3c2 similar 223c six 36 slash 2f space 20 spade 2660 sterling a3 suchthat 220b summation 2211 t 74 " +
			"tau 3c4 therefore 2234 theta 3b8 theta1 3d1 thorn fe three 33 threequarters be threesuperior b3 " +
			"tilde 2dc trademark 2122 trademarksans f8ea trademarkserif f6db two 32 twosuperior b2 u 75 uacute " +
			"fa ucircumflex fb udieresis fc ugrave f9 underscore 5f union 222a universal 2200 upsilon 3c5 v 76 w " +
			"77 weierstrass 2118 x 78 xi 3be y 79 yacute fd ydieresis ff yen a5 z 7a zcaron 17e zero 30 zeta 3b6 ";

	/**
	 * Glyph name to character for every pair in GLYPHS.
	 */
	private static final HashMap<String, Character> glyphChars = new HashMap<String, Character>();
	/**
	 * Character to the first glyph name listed for it.
	 */
	private static final HashMap<Character, String> charGlyphs = new HashMap<Character, String>();
	/**
	 * The six shared encodings, keyed by the names getEncoding accepts.
	 */
	private static final HashMap<String, FontEncoding> encodings = new HashMap<String, FontEncoding>();

	static {
		// split(" ") drops the trailing empty token, and the i + 1 bound ignores a name left
		// without a code.
		String[] tokens = GLYPHS.split(" ");
		for (int i = 0; i + 1 < tokens.length; i += 2) {
			// The code is parsed as hex: "20ac" gives U+20AC.
			Character c = Character.valueOf((char) Integer.parseInt(tokens[i + 1], 16));
			glyphChars.put(tokens[i], c);
			// The first name wins; later names for the same character stay only in glyphChars.
			if (!charGlyphs.containsKey(c))
				charGlyphs.put(c, tokens[i]);
		}
		// These run after glyphChars is filled, because the constructor resolves each name through
		// toUnicode.
		encodings.put("StandardEncoding", new FontEncoding(STANDARD));
		encodings.put("WinAnsiEncoding", new FontEncoding(WIN_ANSI));
		encodings.put("MacRomanEncoding", new FontEncoding(MAC_ROMAN));
		encodings.put("PDFDocEncoding", new FontEncoding(PDF_DOC));
		encodings.put("Symbol", new FontEncoding(SYMBOL));
		encodings.put("ZapfDingbats", new FontEncoding(ZAPF_DINGBATS));
	}

	/**
	 * Null for codes the table never reaches.
	 */
	private String[] names = new String[256];
	/**
	 * 0 where the code has no name or the name has no known character.
	 */
	private char[] chars = new char[256];
	/**
	 * Holds the lowest code of a character that appears more than once, e.g. space maps to 32 in
	 * WinAnsiEncoding, not 160.
	 */
	private HashMap<Character, Integer> codes = new HashMap<Character, Integer>();

	private FontEncoding(String table) {
		// Codes start at 0 until the first number token; every table shown starts with one.
		int code = 0;
		for (String token : table.split(" ")) {
			// Skips empty tokens that doubled spaces would produce.
			if (token.length() == 0)
				continue;
			// A token starting with a digit sets the code; none of the table names starts with a
			// digit.
			if (Character.isDigit(token.charAt(0))) {
				code = Integer.parseInt(token);
				continue;
			}
			names[code] = token;
			chars[code] = toUnicode(token);
			// Unknown names, with character 0, get no reverse entry, and an earlier code for the
			// same character is kept.
			if (chars[code] != 0 && !codes.containsKey(Character.valueOf(chars[code])))
				codes.put(Character.valueOf(chars[code]), Integer.valueOf(code));
			// The next name takes the following code even when this one has no character.
			code++;
		}
	}

	/**
	 * The encoding of the given name: StandardEncoding, WinAnsiEncoding, MacRomanEncoding,
	 * PDFDocEncoding, or the built-in encodings of the Symbol and ZapfDingbats fonts. Null for any
	 * other name.
	 */
	public static FontEncoding getEncoding(String name) {
		// Returns the shared instance built in the static block, so repeated calls give the same
		// object.
		return encodings.get(name);
	}

	/**
	 * PDFDocEncoding, the encoding of PDF text strings.
	 */
	public static FontEncoding getDefault() {
		return encodings.get("PDFDocEncoding");
	}

	/**
	 * The character of a glyph name: a name of the standard encodings, or a uniXXXX or uXXXX name.
	 * 0 when the name is unknown.
	 */
	public static char toUnicode(String glyphName) {
		// Null and unknown names both give 0, which callers treat as no character.
		if (glyphName == null)
			return 0;
		// Table names take priority over the uni and u forms, so "uacute" resolves to U+00FA
		// instead of being parsed as hex.
		Character c = glyphChars.get(glyphName);
		if (c != null)
			return c.charValue();
		try {
			// Reads exactly the four hex digits after "uni": "uni0041" gives 'A', and anything
			// after them is ignored.
			if (glyphName.startsWith("uni") && glyphName.length() >= 7)
				return (char) Integer.parseInt(glyphName.substring(3, 7), 16);
			// Takes everything after "u" for names of 5 to 7 characters, e.g. "u00E9" gives
			// U+00E9.
			if (glyphName.startsWith("u") && glyphName.length() >= 5 && glyphName.length() <= 7)
				return (char) Integer.parseInt(glyphName.substring(1), 16);
		} catch (NumberFormatException e) {
			// not a Unicode glyph name
		}
		// A name such as "uhorn" fails hex parsing and ends here with 0.
		return 0;
	}

	/**
	 * The glyph name of a character, or null when it has none.
	 */
	public static String toGlyphName(char c) {
		// Null for characters GLYPHS does not list, including control characters.
		return charGlyphs.get(Character.valueOf(c));
	}

	public String getName(int code) {
		// Masking maps a signed byte code such as -1 to 255, so any int stays inside the table.
		return names[code & 0xFF];
	}

	/**
	 * The character of a code; control codes stand for themselves.
	 */
	public char getCharacter(char code) {
		// Characters above 255 lie outside any single-byte encoding.
		if (code > 255)
			return 0;
		// Control codes without a name pass through, so 10 stays '\n'; in PDFDocEncoding codes 24
		// to 31 have names and map to the accents instead.
		if (chars[code] == 0 && code < 32)
			return code;
		// 0 for codes with no name or no known character.
		return chars[code];
	}

	/**
	 * The code of a character, or -1 when the encoding has none.
	 */
	public int getCode(char c) {
		// For a repeated character the lowest code wins.
		Integer code = codes.get(Character.valueOf(c));
		if (code != null)
			return code.intValue();
		// Control characters map to themselves, mirroring getCharacter; any other character
		// without a code gives -1.
		return c < 32 ? c : -1;
	}

	/**
	 * Encodes the text. A character without a code makes a strict encoding return null and
	 * otherwise becomes a question mark.
	 */
	public byte[] encode(String text, boolean strict) {
		// One byte per char, so the result is as long as the text.
		byte[] bytes = new byte[text.length()];
		for (int i = 0; i < bytes.length; i++) {
			int code = getCode(text.charAt(i));
			if (code < 0) {
				if (strict)
					return null;
				// The substitute is byte 63, the ASCII '?'.
				code = '?';
			}
			// The cast keeps the low 8 bits, so codes 128 to 255 become negative bytes.
			bytes[i] = (byte) code;
		}
		return bytes;
	}

	public char[] decode(byte[] bytes) {
		char[] text = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			text[i] = getCharacter((char) (bytes[i] & 0xFF));
		return text;
	}
}
