/*
 * Holds 135 fixed int arrays of ids, ATTRS_1 to ATTRS_135, plus int constants of the form
 * ATTRS_<n>_INDEX_<k> whose value is k and which give positions inside array ATTRS_<n>. A caller
 * reads one id by pairing an array with an index constant of the same number, for example
 * ATTRS_125[ATTRS_125_INDEX_65]. The class has no methods. All shared state is the array contents,
 * built once when the class initializes and seen by every reader. Only some arrays have index
 * constants here, and for some of those not every slot is named, so a slot's meaning depends
 * entirely on the array's order staying as written.
 */
package app.resources;

/**
 * Attribute id arrays for styled views and the indices of their entries.
 */
public final class ResourceIds {
    // Indices into the attribute arrays below, named after the array they index
    public static final int ATTRS_26_INDEX_6 = 6;
    /**
     * Each index is a compile-time constant, so javac copies its value into every class that reads
     * it. After a value here is edited, those classes keep the old number until they are
     * recompiled as well. Reading one of these ints also does not start this class's static
     * initialization, unlike reading any of the array fields below.
     */
    public static final int ATTRS_31_INDEX_0 = 0;
    /**
     * ATTRS_51 has three entries, so 2 is its last valid slot, and ATTRS_51[ATTRS_51_INDEX_2]
     * reads 2130969135. An index past length - 1 still compiles and fails only at run time, with
     * ArrayIndexOutOfBoundsException.
     */
    public static final int ATTRS_51_INDEX_2 = 2;
    /**
     * The array number in a name only records which array the index was made for. The type is
     * plain int, so the compiler cannot catch a mismatch. ATTRS_73[ATTRS_73_INDEX_6] reads
     * 2130969537. ATTRS_26[ATTRS_73_INDEX_6] compiles just as well but reads 16843237, slot 6 of
     * ATTRS_26.
     */
    public static final int ATTRS_73_INDEX_6 = 6;
    public static final int ATTRS_93_INDEX_0 = 0;
    /**
     * ATTRS_96 holds 35 ids, so its valid indices are 0 to 34. Slot 32 reads 2130969657, and
     * ATTRS_96_INDEX_34 names the last slot, 2130969819.
     */
    public static final int ATTRS_96_INDEX_32 = 32;
    /**
     * For slots 0 to 21 of ATTRS_122, the value equals 2130969680 plus the index, so index 2 gives
     * 2130969682. From slot 22 the values skip: 22 reads 2130969703, then 2130969705. The sum
     * therefore cannot stand in for an array lookup.
     */
    public static final int ATTRS_122_INDEX_2 = 2;
    public static final int ATTRS_125_INDEX_11 = 11;
    /**
     * ATTRS_125, with 67 entries, is the longest of the arrays that have index constants here.
     * Index 65 reads 2130969666, and ATTRS_125_INDEX_66 reads the final entry, 2130969667.
     * Inserting or removing an entry ahead of a slot moves that slot, so every constant naming a
     * later slot must change by the same amount.
     */
    public static final int ATTRS_125_INDEX_65 = 65;
    /**
     * ATTRS_26 has 42 entries. Slots 0 to 6 hold the smaller values, 16842804 up to 16843237. From
     * slot 7, which reads 2130968756, the values start at 2130968756 and keep rising to the end.
     */
    public static final int ATTRS_26_INDEX_7 = 7;
    public static final int ATTRS_31_INDEX_1 = 1;
    public static final int ATTRS_73_INDEX_7 = 7;
    public static final int ATTRS_93_INDEX_1 = 1;
    public static final int ATTRS_96_INDEX_33 = 33;
    public static final int ATTRS_122_INDEX_3 = 3;
    public static final int ATTRS_125_INDEX_12 = 12;
    public static final int ATTRS_125_INDEX_66 = 66;
    public static final int ATTRS_26_INDEX_8 = 8;
    public static final int ATTRS_31_INDEX_2 = 2;
    public static final int ATTRS_73_INDEX_8 = 8;
    public static final int ATTRS_93_INDEX_2 = 2;
    public static final int ATTRS_96_INDEX_34 = 34;
    public static final int ATTRS_122_INDEX_4 = 4;
    public static final int ATTRS_125_INDEX_13 = 13;
    public static final int ATTRS_26_INDEX_9 = 9;
    public static final int ATTRS_31_INDEX_3 = 3;
    public static final int ATTRS_73_INDEX_9 = 9;
    public static final int ATTRS_93_INDEX_3 = 3;
    public static final int ATTRS_122_INDEX_5 = 5;
    public static final int ATTRS_125_INDEX_14 = 14;
    /**
     * ATTRS_126 has three entries, and constants 0, 1 and 2 cover each one. Index 0 reads
     * 16842804, which is also ATTRS_26[0] and ATTRS_81[0]. Even where values match, each read
     * still needs the index constant made for its own array.
     */
    public static final int ATTRS_126_INDEX_0 = 0;
    /**
     * ATTRS_19's twelve slots are each named, by ATTRS_19_INDEX_0 through ATTRS_19_INDEX_11. Slot
     * 0 reads 2130968658 and slot 11 reads 2130969850.
     */
    public static final int ATTRS_19_INDEX_0 = 0;
    public static final int ATTRS_26_INDEX_10 = 10;
    public static final int ATTRS_31_INDEX_4 = 4;
    /**
     * ATTRS_93[4] is 2130969588, the last of its five entries. The same value sits at index 37 of
     * ATTRS_26, 20 of ATTRS_23, 28 of ATTRS_96 and 57 of ATTRS_125, so an id's position depends
     * wholly on which array holds it.
     */
    public static final int ATTRS_93_INDEX_4 = 4;
    public static final int ATTRS_122_INDEX_6 = 6;
    public static final int ATTRS_125_INDEX_15 = 15;
    public static final int ATTRS_126_INDEX_1 = 1;
    public static final int ATTRS_19_INDEX_1 = 1;
    public static final int ATTRS_26_INDEX_11 = 11;
    public static final int ATTRS_31_INDEX_5 = 5;
    /**
     * ATTRS_74 begins with the four values 16843191 to 16843194, which are also slots 1 to 4 of
     * ATTRS_71. ATTRS_74_INDEX_0 and ATTRS_71_INDEX_1 therefore reach the same value, offset by
     * one position.
     */
    public static final int ATTRS_74_INDEX_0 = 0;
    public static final int ATTRS_122_INDEX_7 = 7;
    public static final int ATTRS_125_INDEX_16 = 16;
    public static final int ATTRS_126_INDEX_2 = 2;
    public static final int ATTRS_19_INDEX_2 = 2;
    public static final int ATTRS_26_INDEX_12 = 12;
    public static final int ATTRS_31_INDEX_6 = 6;
    public static final int ATTRS_74_INDEX_1 = 1;
    /**
     * ATTRS_94 holds 14 values, named by indices 0 to 13. Slot 0 reads 2130968666, which is also
     * ATTRS_23[3], ATTRS_71[6] and ATTRS_113[4], so the same value needs a different index in each
     * array.
     */
    public static final int ATTRS_94_INDEX_0 = 0;
    public static final int ATTRS_122_INDEX_8 = 8;
    public static final int ATTRS_125_INDEX_17 = 17;
    public static final int ATTRS_19_INDEX_3 = 3;
    public static final int ATTRS_26_INDEX_13 = 13;
    public static final int ATTRS_31_INDEX_7 = 7;
    public static final int ATTRS_74_INDEX_2 = 2;
    public static final int ATTRS_94_INDEX_1 = 1;
    public static final int ATTRS_122_INDEX_9 = 9;
    public static final int ATTRS_125_INDEX_18 = 18;
    public static final int ATTRS_19_INDEX_4 = 4;
    public static final int ATTRS_26_INDEX_14 = 14;
    public static final int ATTRS_31_INDEX_8 = 8;
    public static final int ATTRS_74_INDEX_3 = 3;
    public static final int ATTRS_94_INDEX_2 = 2;
    public static final int ATTRS_122_INDEX_10 = 10;
    public static final int ATTRS_125_INDEX_19 = 19;
    public static final int ATTRS_19_INDEX_5 = 5;
    public static final int ATTRS_26_INDEX_15 = 15;
    public static final int ATTRS_31_INDEX_9 = 9;
    public static final int ATTRS_74_INDEX_4 = 4;
    public static final int ATTRS_94_INDEX_3 = 3;
    /**
     * ATTRS_102 has a single entry, 2130969384, so 0 is its only valid index. The same value is
     * ATTRS_30[1], reached there through ATTRS_30_INDEX_1 rather than through an index of 0.
     */
    public static final int ATTRS_102_INDEX_0 = 0;
    public static final int ATTRS_122_INDEX_11 = 11;
    public static final int ATTRS_125_INDEX_20 = 20;
    public static final int ATTRS_19_INDEX_6 = 6;
    public static final int ATTRS_26_INDEX_16 = 16;
    public static final int ATTRS_31_INDEX_10 = 10;
    public static final int ATTRS_74_INDEX_5 = 5;
    public static final int ATTRS_94_INDEX_4 = 4;
    public static final int ATTRS_122_INDEX_12 = 12;
    public static final int ATTRS_125_INDEX_21 = 21;
    public static final int ATTRS_19_INDEX_7 = 7;
    public static final int ATTRS_26_INDEX_17 = 17;
    public static final int ATTRS_31_INDEX_11 = 11;
    public static final int ATTRS_74_INDEX_6 = 6;
    public static final int ATTRS_94_INDEX_5 = 5;
    public static final int ATTRS_122_INDEX_13 = 13;
    public static final int ATTRS_125_INDEX_22 = 22;
    public static final int ATTRS_19_INDEX_8 = 8;
    public static final int ATTRS_26_INDEX_18 = 18;
    public static final int ATTRS_31_INDEX_12 = 12;
    public static final int ATTRS_74_INDEX_7 = 7;
    public static final int ATTRS_94_INDEX_6 = 6;
    public static final int ATTRS_122_INDEX_14 = 14;
    public static final int ATTRS_125_INDEX_23 = 23;
    public static final int ATTRS_19_INDEX_9 = 9;
    public static final int ATTRS_26_INDEX_19 = 19;
    public static final int ATTRS_31_INDEX_13 = 13;
    public static final int ATTRS_74_INDEX_8 = 8;
    public static final int ATTRS_94_INDEX_7 = 7;
    public static final int ATTRS_122_INDEX_15 = 15;
    public static final int ATTRS_125_INDEX_24 = 24;
    public static final int ATTRS_19_INDEX_10 = 10;
    public static final int ATTRS_26_INDEX_20 = 20;
    public static final int ATTRS_31_INDEX_14 = 14;
    public static final int ATTRS_74_INDEX_9 = 9;
    public static final int ATTRS_94_INDEX_8 = 8;
    /**
     * One-entry arrays such as ATTRS_106, ATTRS_107 and ATTRS_124 still get an index constant of
     * 0. Reads of them therefore use the same array-plus-index form as reads of the longer arrays.
     */
    public static final int ATTRS_106_INDEX_0 = 0;
    public static final int ATTRS_122_INDEX_16 = 16;
    public static final int ATTRS_125_INDEX_25 = 25;
    public static final int ATTRS_19_INDEX_11 = 11;
    public static final int ATTRS_26_INDEX_21 = 21;
    public static final int ATTRS_31_INDEX_15 = 15;
    public static final int ATTRS_94_INDEX_9 = 9;
    public static final int ATTRS_122_INDEX_17 = 17;
    public static final int ATTRS_125_INDEX_26 = 26;
    public static final int ATTRS_26_INDEX_22 = 22;
    public static final int ATTRS_31_INDEX_16 = 16;
    public static final int ATTRS_94_INDEX_10 = 10;
    public static final int ATTRS_107_INDEX_0 = 0;
    public static final int ATTRS_122_INDEX_18 = 18;
    public static final int ATTRS_125_INDEX_27 = 27;
    public static final int ATTRS_26_INDEX_23 = 23;
    public static final int ATTRS_31_INDEX_17 = 17;
    /**
     * ATTRS_76 is {2130968727, 2130968747, 2130969846}, and ATTRS_78 is the same without the
     * middle entry. Index 2 of ATTRS_76 and index 1 of ATTRS_78 both read 2130969846. Using
     * ATTRS_76_INDEX_2 on the two-entry ATTRS_78 would run past its end.
     */
    public static final int ATTRS_76_INDEX_0 = 0;
    public static final int ATTRS_94_INDEX_11 = 11;
    public static final int ATTRS_122_INDEX_19 = 19;
    public static final int ATTRS_125_INDEX_28 = 28;
    public static final int ATTRS_26_INDEX_24 = 24;
    public static final int ATTRS_31_INDEX_18 = 18;
    public static final int ATTRS_76_INDEX_1 = 1;
    public static final int ATTRS_94_INDEX_12 = 12;
    public static final int ATTRS_122_INDEX_20 = 20;
    public static final int ATTRS_125_INDEX_29 = 29;
    public static final int ATTRS_22_INDEX_0 = 0;
    public static final int ATTRS_26_INDEX_25 = 25;
    public static final int ATTRS_31_INDEX_19 = 19;
    public static final int ATTRS_76_INDEX_2 = 2;
    public static final int ATTRS_94_INDEX_13 = 13;
    /**
     * In ATTRS_109 the values climb by one from 2130968892 through slot 4 (2130968896), then skip
     * 2130968897. Slot 5 therefore holds 2130968898, and the last slot, 9, holds 2130968902.
     */
    public static final int ATTRS_109_INDEX_0 = 0;
    public static final int ATTRS_122_INDEX_21 = 21;
    public static final int ATTRS_125_INDEX_30 = 30;
    public static final int ATTRS_22_INDEX_1 = 1;
    public static final int ATTRS_26_INDEX_26 = 26;
    public static final int ATTRS_31_INDEX_20 = 20;
    /**
     * ATTRS_70 has three entries, each named here. Index 0 reads 16843296, and indices 1 and 2
     * read the consecutive values 2130969608 and 2130969609.
     */
    public static final int ATTRS_70_INDEX_0 = 0;
    public static final int ATTRS_109_INDEX_1 = 1;
    public static final int ATTRS_122_INDEX_22 = 22;
    public static final int ATTRS_125_INDEX_31 = 31;
    public static final int ATTRS_26_INDEX_27 = 27;
    public static final int ATTRS_31_INDEX_21 = 21;
    public static final int ATTRS_70_INDEX_1 = 1;
    public static final int ATTRS_109_INDEX_2 = 2;
    public static final int ATTRS_122_INDEX_23 = 23;
    public static final int ATTRS_125_INDEX_32 = 32;
    /**
     * ATTRS_23 has 22 entries, and its constants here run from 0 to 20. The highest named slot is
     * 20, which reads 2130969588. The final slot, 21, reads 2130969591, and no constant in this
     * class names it.
     */
    public static final int ATTRS_23_INDEX_0 = 0;
    public static final int ATTRS_26_INDEX_28 = 28;
    public static final int ATTRS_31_INDEX_22 = 22;
    public static final int ATTRS_70_INDEX_2 = 2;
    public static final int ATTRS_78_INDEX_0 = 0;
    /**
     * The ATTRS_96 constants cover 0 to 34 except 28 and 29, the slots that hold 2130969588 and
     * 2130969591. The same pair sits at 57 and 58 in ATTRS_125, where the constants likewise pass
     * straight from 56 to 59.
     */
    public static final int ATTRS_96_INDEX_0 = 0;
    public static final int ATTRS_109_INDEX_3 = 3;
    public static final int ATTRS_122_INDEX_24 = 24;
    public static final int ATTRS_125_INDEX_33 = 33;
    public static final int ATTRS_23_INDEX_1 = 1;
    public static final int ATTRS_26_INDEX_29 = 29;
    public static final int ATTRS_78_INDEX_1 = 1;
    public static final int ATTRS_96_INDEX_1 = 1;
    public static final int ATTRS_109_INDEX_4 = 4;
    public static final int ATTRS_122_INDEX_25 = 25;
    public static final int ATTRS_125_INDEX_34 = 34;
    public static final int ATTRS_23_INDEX_2 = 2;
    public static final int ATTRS_26_INDEX_30 = 30;
    /**
     * The two-entry arrays ATTRS_22, ATTRS_29, ATTRS_32, ATTRS_45, ATTRS_48, ATTRS_78 and ATTRS_79
     * each have index constants 0 and 1 here. For ATTRS_32 those read 2130969245 and 2130969246.
     */
    public static final int ATTRS_32_INDEX_0 = 0;
    public static final int ATTRS_71_INDEX_0 = 0;
    public static final int ATTRS_96_INDEX_2 = 2;
    public static final int ATTRS_109_INDEX_5 = 5;
    public static final int ATTRS_125_INDEX_35 = 35;
    public static final int ATTRS_23_INDEX_3 = 3;
    public static final int ATTRS_26_INDEX_31 = 31;
    public static final int ATTRS_32_INDEX_1 = 1;
    public static final int ATTRS_71_INDEX_1 = 1;
    /**
     * ATTRS_79 is exactly the pair {2130969588, 2130969591}. The same two values sit next to each
     * other in ATTRS_23 (20, 21), ATTRS_26 (37, 38), ATTRS_71 (18, 19), ATTRS_96 (28, 29) and
     * ATTRS_125 (57, 58).
     */
    public static final int ATTRS_79_INDEX_0 = 0;
    public static final int ATTRS_96_INDEX_3 = 3;
    public static final int ATTRS_109_INDEX_6 = 6;
    /**
     * ATTRS_123 has 16 entries, and the constants here name slots 0 to 10, 12 and 14. Index 12
     * reads 2130969122 and index 14 reads 2130969712. Slots 11, 13 and 15 have no name in this
     * class.
     */
    public static final int ATTRS_123_INDEX_0 = 0;
    public static final int ATTRS_125_INDEX_36 = 36;
    public static final int ATTRS_23_INDEX_4 = 4;
    public static final int ATTRS_26_INDEX_32 = 32;
    public static final int ATTRS_71_INDEX_2 = 2;
    public static final int ATTRS_79_INDEX_1 = 1;
    public static final int ATTRS_96_INDEX_4 = 4;
    public static final int ATTRS_109_INDEX_7 = 7;
    public static final int ATTRS_123_INDEX_1 = 1;
    public static final int ATTRS_125_INDEX_37 = 37;
    public static final int ATTRS_23_INDEX_5 = 5;
    public static final int ATTRS_26_INDEX_33 = 33;
    public static final int ATTRS_71_INDEX_3 = 3;
    public static final int ATTRS_96_INDEX_5 = 5;
    public static final int ATTRS_109_INDEX_8 = 8;
    public static final int ATTRS_123_INDEX_2 = 2;
    public static final int ATTRS_125_INDEX_38 = 38;
    public static final int ATTRS_23_INDEX_6 = 6;
    public static final int ATTRS_26_INDEX_34 = 34;
    public static final int ATTRS_71_INDEX_4 = 4;
    /**
     * ATTRS_80 and ATTRS_81 differ only in slot 0, which holds 16843958 in one and 16842804 in the
     * other. At indices 1 and 2 both arrays read 16844159 and 2130969330, so those two index pairs
     * are interchangeable in value.
     */
    public static final int ATTRS_80_INDEX_0 = 0;
    public static final int ATTRS_96_INDEX_6 = 6;
    public static final int ATTRS_109_INDEX_9 = 9;
    public static final int ATTRS_123_INDEX_3 = 3;
    public static final int ATTRS_125_INDEX_39 = 39;
    public static final int ATTRS_23_INDEX_7 = 7;
    public static final int ATTRS_26_INDEX_35 = 35;
    public static final int ATTRS_71_INDEX_5 = 5;
    public static final int ATTRS_80_INDEX_1 = 1;
    public static final int ATTRS_96_INDEX_7 = 7;
    public static final int ATTRS_123_INDEX_4 = 4;
    public static final int ATTRS_125_INDEX_40 = 40;
    public static final int ATTRS_23_INDEX_8 = 8;
    public static final int ATTRS_26_INDEX_36 = 36;
    public static final int ATTRS_71_INDEX_6 = 6;
    public static final int ATTRS_80_INDEX_2 = 2;
    public static final int ATTRS_96_INDEX_8 = 8;
    public static final int ATTRS_123_INDEX_5 = 5;
    public static final int ATTRS_125_INDEX_41 = 41;
    public static final int ATTRS_23_INDEX_9 = 9;
    public static final int ATTRS_26_INDEX_37 = 37;
    public static final int ATTRS_71_INDEX_7 = 7;
    public static final int ATTRS_96_INDEX_9 = 9;
    public static final int ATTRS_123_INDEX_6 = 6;
    public static final int ATTRS_125_INDEX_42 = 42;
    public static final int ATTRS_23_INDEX_10 = 10;
    /**
     * The ATTRS_26 constants go straight from 37 to 39, so slot 38 (2130969591) has no name here.
     * Index 39 reads 2130969602. Index 41, the last of the 42 slots, reads 2130969772.
     */
    public static final int ATTRS_26_INDEX_39 = 39;
    public static final int ATTRS_71_INDEX_8 = 8;
    public static final int ATTRS_81_INDEX_0 = 0;
    public static final int ATTRS_96_INDEX_10 = 10;
    public static final int ATTRS_123_INDEX_7 = 7;
    public static final int ATTRS_125_INDEX_43 = 43;
    public static final int ATTRS_23_INDEX_11 = 11;
    public static final int ATTRS_26_INDEX_40 = 40;
    public static final int ATTRS_71_INDEX_9 = 9;
    public static final int ATTRS_81_INDEX_1 = 1;
    public static final int ATTRS_96_INDEX_11 = 11;
    /**
     * ATTRS_113 has eight entries, each named by ATTRS_113_INDEX_0 through ATTRS_113_INDEX_7.
     * Index 0 reads 16843039, the only value in it below 2130968612.
     */
    public static final int ATTRS_113_INDEX_0 = 0;
    public static final int ATTRS_123_INDEX_8 = 8;
    public static final int ATTRS_125_INDEX_44 = 44;
    public static final int ATTRS_23_INDEX_12 = 12;
    public static final int ATTRS_26_INDEX_41 = 41;
    public static final int ATTRS_71_INDEX_10 = 10;
    public static final int ATTRS_81_INDEX_2 = 2;
    public static final int ATTRS_96_INDEX_12 = 12;
    public static final int ATTRS_113_INDEX_1 = 1;
    public static final int ATTRS_123_INDEX_9 = 9;
    public static final int ATTRS_125_INDEX_45 = 45;
    public static final int ATTRS_23_INDEX_13 = 13;
    public static final int ATTRS_71_INDEX_11 = 11;
    public static final int ATTRS_96_INDEX_13 = 13;
    public static final int ATTRS_113_INDEX_2 = 2;
    public static final int ATTRS_123_INDEX_10 = 10;
    public static final int ATTRS_125_INDEX_46 = 46;
    public static final int ATTRS_23_INDEX_14 = 14;
    /**
     * ATTRS_27 has seven entries, named 0 to 6. Its slots 4 and 6 hold 2130969585 and 2130969613,
     * which ATTRS_72 holds at slots 1 and 2, so the matching index differs by array.
     */
    public static final int ATTRS_27_INDEX_0 = 0;
    public static final int ATTRS_71_INDEX_12 = 12;
    public static final int ATTRS_96_INDEX_14 = 14;
    public static final int ATTRS_113_INDEX_3 = 3;
    public static final int ATTRS_123_INDEX_12 = 12;
    public static final int ATTRS_125_INDEX_47 = 47;
    /**
     * ATTRS_11 has eight entries, and constants 0 to 7 name each one. Index 0 reads 16842964,
     * which is also slot 0 of ATTRS_71 and slot 1 of ATTRS_96.
     */
    public static final int ATTRS_11_INDEX_0 = 0;
    public static final int ATTRS_23_INDEX_15 = 15;
    public static final int ATTRS_27_INDEX_1 = 1;
    public static final int ATTRS_71_INDEX_13 = 13;
    /**
     * ATTRS_83 has five entries, each named here. Index 0 reads 2130969349 and index 4 reads the
     * last entry, 2130969798.
     */
    public static final int ATTRS_83_INDEX_0 = 0;
    public static final int ATTRS_96_INDEX_15 = 15;
    public static final int ATTRS_113_INDEX_4 = 4;
    public static final int ATTRS_123_INDEX_14 = 14;
    public static final int ATTRS_125_INDEX_48 = 48;
    public static final int ATTRS_11_INDEX_1 = 1;
    public static final int ATTRS_23_INDEX_16 = 16;
    public static final int ATTRS_27_INDEX_2 = 2;
    public static final int ATTRS_71_INDEX_14 = 14;
    public static final int ATTRS_83_INDEX_1 = 1;
    public static final int ATTRS_96_INDEX_16 = 16;
    public static final int ATTRS_113_INDEX_5 = 5;
    public static final int ATTRS_125_INDEX_49 = 49;
    public static final int ATTRS_11_INDEX_2 = 2;
    public static final int ATTRS_23_INDEX_17 = 17;
    public static final int ATTRS_27_INDEX_3 = 3;
    /**
     * ATTRS_47 is {2130968681}, the first entry of ATTRS_45 on its own. ATTRS_45_INDEX_0 and
     * ATTRS_47_INDEX_0 therefore read the same value, while ATTRS_45_INDEX_1 has no valid slot in
     * ATTRS_47.
     */
    public static final int ATTRS_45_INDEX_0 = 0;
    public static final int ATTRS_71_INDEX_15 = 15;
    public static final int ATTRS_83_INDEX_2 = 2;
    public static final int ATTRS_96_INDEX_17 = 17;
    public static final int ATTRS_113_INDEX_6 = 6;
    public static final int ATTRS_124_INDEX_0 = 0;
    public static final int ATTRS_125_INDEX_50 = 50;
    public static final int ATTRS_11_INDEX_3 = 3;
    public static final int ATTRS_23_INDEX_18 = 18;
    public static final int ATTRS_27_INDEX_4 = 4;
    public static final int ATTRS_45_INDEX_1 = 1;
    public static final int ATTRS_71_INDEX_16 = 16;
    public static final int ATTRS_83_INDEX_3 = 3;
    public static final int ATTRS_96_INDEX_18 = 18;
    public static final int ATTRS_113_INDEX_7 = 7;
    public static final int ATTRS_125_INDEX_51 = 51;
    public static final int ATTRS_11_INDEX_4 = 4;
    public static final int ATTRS_23_INDEX_19 = 19;
    public static final int ATTRS_27_INDEX_5 = 5;
    /**
     * The ATTRS_71 constants pass straight from 16 to 19, so slots 17 and 18 (2130969551 and
     * 2130969588) have no name here. Index 19 reads 2130969591, and 20, the last of the 21 slots,
     * reads 2130969653.
     */
    public static final int ATTRS_71_INDEX_19 = 19;
    public static final int ATTRS_83_INDEX_4 = 4;
    public static final int ATTRS_96_INDEX_19 = 19;
    /**
     * The constants for ATTRS_125 are spread through the list in no order of array or value.
     * Finding every index for one array means searching for its name prefix, not reading a block.
     */
    public static final int ATTRS_125_INDEX_0 = 0;
    public static final int ATTRS_125_INDEX_52 = 52;
    public static final int ATTRS_11_INDEX_5 = 5;
    public static final int ATTRS_23_INDEX_20 = 20;
    public static final int ATTRS_27_INDEX_6 = 6;
    public static final int ATTRS_71_INDEX_20 = 20;
    public static final int ATTRS_96_INDEX_20 = 20;
    public static final int ATTRS_125_INDEX_1 = 1;
    public static final int ATTRS_125_INDEX_53 = 53;
    public static final int ATTRS_11_INDEX_6 = 6;
    public static final int ATTRS_47_INDEX_0 = 0;
    public static final int ATTRS_96_INDEX_21 = 21;
    public static final int ATTRS_125_INDEX_2 = 2;
    public static final int ATTRS_125_INDEX_54 = 54;
    public static final int ATTRS_11_INDEX_7 = 7;
    public static final int ATTRS_72_INDEX_0 = 0;
    public static final int ATTRS_96_INDEX_22 = 22;
    public static final int ATTRS_125_INDEX_3 = 3;
    public static final int ATTRS_125_INDEX_55 = 55;
    public static final int ATTRS_29_INDEX_0 = 0;
    public static final int ATTRS_48_INDEX_0 = 0;
    public static final int ATTRS_72_INDEX_1 = 1;
    public static final int ATTRS_96_INDEX_23 = 23;
    public static final int ATTRS_125_INDEX_4 = 4;
    public static final int ATTRS_125_INDEX_56 = 56;
    public static final int ATTRS_26_INDEX_0 = 0;
    public static final int ATTRS_29_INDEX_1 = 1;
    public static final int ATTRS_48_INDEX_1 = 1;
    public static final int ATTRS_72_INDEX_2 = 2;
    public static final int ATTRS_96_INDEX_24 = 24;
    public static final int ATTRS_125_INDEX_5 = 5;
    public static final int ATTRS_125_INDEX_59 = 59;
    /**
     * ATTRS_13's three values are consecutive, 2130969322 to 2130969324. Index 0, 1 or 2 picks one
     * of them, and each index has a constant.
     */
    public static final int ATTRS_13_INDEX_0 = 0;
    public static final int ATTRS_26_INDEX_1 = 1;
    public static final int ATTRS_96_INDEX_25 = 25;
    public static final int ATTRS_125_INDEX_6 = 6;
    public static final int ATTRS_125_INDEX_60 = 60;
    public static final int ATTRS_13_INDEX_1 = 1;
    public static final int ATTRS_26_INDEX_2 = 2;
    public static final int ATTRS_30_INDEX_0 = 0;
    /**
     * ATTRS_73 holds ten values, and its constants here are 1 to 4 and 6 to 9. No constant in this
     * class names slot 0 (16843277) or slot 5 (2130969461). Index 1 reads 2130968972.
     */
    public static final int ATTRS_73_INDEX_1 = 1;
    public static final int ATTRS_96_INDEX_26 = 26;
    public static final int ATTRS_125_INDEX_7 = 7;
    public static final int ATTRS_125_INDEX_61 = 61;
    public static final int ATTRS_13_INDEX_2 = 2;
    public static final int ATTRS_26_INDEX_3 = 3;
    public static final int ATTRS_30_INDEX_1 = 1;
    public static final int ATTRS_73_INDEX_2 = 2;
    public static final int ATTRS_96_INDEX_27 = 27;
    public static final int ATTRS_125_INDEX_8 = 8;
    public static final int ATTRS_125_INDEX_62 = 62;
    public static final int ATTRS_26_INDEX_4 = 4;
    public static final int ATTRS_30_INDEX_2 = 2;
    /**
     * ATTRS_51 is {16843017, 16843264, 2130969135}, and constants 0, 1 and 2 name all three slots.
     */
    public static final int ATTRS_51_INDEX_0 = 0;
    public static final int ATTRS_73_INDEX_3 = 3;
    public static final int ATTRS_96_INDEX_30 = 30;
    /**
     * Every one of ATTRS_122's 26 slots has a constant, from ATTRS_122_INDEX_0, which reads
     * 2130969680, to ATTRS_122_INDEX_25, which reads 2130969707.
     */
    public static final int ATTRS_122_INDEX_0 = 0;
    public static final int ATTRS_125_INDEX_9 = 9;
    public static final int ATTRS_125_INDEX_63 = 63;
    public static final int ATTRS_26_INDEX_5 = 5;
    public static final int ATTRS_51_INDEX_1 = 1;
    public static final int ATTRS_73_INDEX_4 = 4;
    public static final int ATTRS_96_INDEX_31 = 31;
    public static final int ATTRS_122_INDEX_1 = 1;
    public static final int ATTRS_125_INDEX_10 = 10;
    /**
     * Index 64 reads 2130969665 in ATTRS_125. It is followed by 65 and 66, the last two named
     * slots of that 67-entry array.
     */
    public static final int ATTRS_125_INDEX_64 = 64;

    // Attribute id arrays
    public static final int[] ATTRS_1 = { 2130968657, 2130968664, 2130968665, 2130968875, 2130968876, 2130968877, 2130968878, 2130968879, 2130968880, 2130968968, 2130968993, 2130968994, 2130969030, 2130969146, 2130969153, 2130969159, 2130969160, 2130969164, 2130969184, 2130969207, 2130969348, 2130969455, 2130969509, 2130969528, 2130969529, 2130969660, 2130969664, 2130969797, 2130969810 };
    /**
     * Each array is built once, during class initialization, and every reader gets that same
     * object. Declaring the field final fixes the reference but not the elements, so a write such
     * as ATTRS_2[0] = x would change the value every other reader sees.
     */
    public static final int[] ATTRS_2 = { 16842931 };
    public static final int[] ATTRS_3 = { 16843071 };
    /**
     * ATTRS_4 has length zero. A loop over it runs zero times, and any index, even 0, throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] ATTRS_4 = {};
    public static final int[] ATTRS_5 = { 2130968657, 2130968664, 2130968810, 2130969146, 2130969664, 2130969810 };
    public static final int[] ATTRS_6 = { 2130969057, 2130969190 };
    public static final int[] ATTRS_7 = { 16842994, 2130968722, 2130968723, 2130969337, 2130969338, 2130969451, 2130969606, 2130969610 };
    /**
     * ATTRS_8 and ATTRS_116 list the same six values in the same order, but they are separate
     * array objects. Comparing them with == gives false, while Arrays.equals gives true.
     */
    public static final int[] ATTRS_8 = { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
    /**
     * 16843161 appears as ATTRS_9[1], as ATTRS_10[0] and as the single entry of ATTRS_117, so the
     * index that reaches it is 1, 0 or 0 depending on the array.
     */
    public static final int[] ATTRS_9 = { 16842960, 16843161 };
    public static final int[] ATTRS_10 = { 16843161, 16843849, 16843850, 16843851 };
    public static final int[] ATTRS_11 = { 16842964, 16843919, 16844096, 2130969030, 2130969058, 2130969327, 2130969328, 2130969650 };
    public static final int[] ATTRS_12 = { 2130969642, 2130969643, 2130969645, 2130969646 };
    public static final int[] ATTRS_13 = { 2130969322, 2130969323, 2130969324 };
    public static final int[] ATTRS_14 = { 16843033, 2130969633, 2130969795, 2130969796 };
    public static final int[] ATTRS_15 = { 16843074, 2130969791, 2130969792, 2130969793 };
    public static final int[] ATTRS_16 = { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };
    public static final int[] ATTRS_17 = { 16842804, 2130968651, 2130968652, 2130968653, 2130968654, 2130968655, 2130969009, 2130969010, 2130969011, 2130969012, 2130969014, 2130969015, 2130969016, 2130969017, 2130969034, 2130969089, 2130969122, 2130969132, 2130969235, 2130969330, 2130969712, 2130969767 };
    public static final int[] ATTRS_18 = { 16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968615, 2130968621, 2130968622, 2130968623, 2130968624, 2130968649, 2130968697, 2130968715, 2130968716, 2130968717, 2130968718, 2130968719, 2130968725, 2130968726, 2130968753, 2130968763, 2130968823, 2130968824, 2130968825, 2130968827, 2130968828, 2130968829, 2130968830, 2130968847, 2130968849, 2130968860, 2130968890, 2130968984, 2130968989, 2130968990, 2130968999, 2130969004, 2130969021, 2130969022, 2130969026, 2130969027, 2130969029, 2130969159, 2130969178, 2130969333, 2130969334, 2130969335, 2130969336, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969484, 2130969485, 2130969486, 2130969508, 2130969510, 2130969536, 2130969538, 2130969539, 2130969540, 2130969576, 2130969581, 2130969583, 2130969584, 2130969621, 2130969622, 2130969676, 2130969735, 2130969737, 2130969738, 2130969739, 2130969741, 2130969742, 2130969743, 2130969744, 2130969755, 2130969756, 2130969812, 2130969813, 2130969815, 2130969816, 2130969852, 2130969867, 2130969868, 2130969869, 2130969870, 2130969871, 2130969872, 2130969873, 2130969874, 2130969875, 2130969876 };
    public static final int[] ATTRS_19 = { 2130968658, 2130968668, 2130968669, 2130968671, 2130968672, 2130968673, 2130969161, 2130969162, 2130969396, 2130969462, 2130969849, 2130969850 };
    public static final int[] ATTRS_20 = { 16843065, 2130969151, 2130969185, 2130969411, 2130969595, 2130969597, 2130969824, 2130969827, 2130969829 };
    public static final int[] ATTRS_21 = { 2130968666, 2130969030, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969154, 2130969454, 2130969477, 2130969479, 2130969480 };
    public static final int[] ATTRS_22 = { 16843072, 2130969201 };
    public static final int[] ATTRS_23 = { 16843039, 16843040, 16843840, 2130968666, 2130968683, 2130968684, 2130968685, 2130968686, 2130968687, 2130968689, 2130968690, 2130968691, 2130969139, 2130969353, 2130969354, 2130969355, 2130969477, 2130969479, 2130969480, 2130969483, 2130969588, 2130969591 };
    public static final int[] ATTRS_24 = { 2130968631 };
    public static final int[] ATTRS_25 = { 16843071, 16843072, 2130968729, 2130968730, 2130968731, 2130968733, 2130968734, 2130968735, 2130968881, 2130968882, 2130968884, 2130968885, 2130968887 };
    /**
     * The values in ATTRS_26 rise from start to end. If a value were placed between slot 24
     * (2130968783) and slot 25 (2130968803), ATTRS_26_INDEX_25 through ATTRS_26_INDEX_41 would
     * each have to grow by one to keep reading the same values.
     */
    public static final int[] ATTRS_26 = { 16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968756, 2130968757, 2130968761, 2130968762, 2130968764, 2130968765, 2130968766, 2130968768, 2130968769, 2130968770, 2130968771, 2130968772, 2130968773, 2130968774, 2130968779, 2130968780, 2130968781, 2130968783, 2130968803, 2130968804, 2130968805, 2130968806, 2130968807, 2130968808, 2130968809, 2130969047, 2130969152, 2130969165, 2130969170, 2130969551, 2130969588, 2130969591, 2130969602, 2130969757, 2130969772 };
    public static final int[] ATTRS_27 = { 2130968755, 2130968775, 2130968776, 2130968777, 2130969585, 2130969611, 2130969613 };
    public static final int[] ATTRS_28 = { 2130969186, 2130969188, 2130969189 };
    public static final int[] ATTRS_29 = { 2130968799, 2130968802 };
    public static final int[] ATTRS_30 = { 2130968800, 2130969384, 2130969586 };
    /**
     * ATTRS_31 has 23 entries, each named by ATTRS_31_INDEX_0 to ATTRS_31_INDEX_22. Slots 4 to 11
     * hold the unbroken run 2130969060 to 2130969067, so index 7 reads 2130969063.
     */
    public static final int[] ATTRS_31 = { 2130968814, 2130968815, 2130968816, 2130968888, 2130969060, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969074, 2130969134, 2130969400, 2130969571, 2130969573, 2130969651, 2130969797, 2130969799, 2130969800, 2130969807, 2130969811 };
    public static final int[] ATTRS_32 = { 2130969245, 2130969246 };
    public static final int[] ATTRS_33 = { 16843173, 16843551, 16844359, 2130968632, 2130969231 };
    public static final int[] ATTRS_34 = { 16843015, 2130968720, 2130968727, 2130968728 };
    /**
     * ATTRS_35, ATTRS_36 and ATTRS_38 share long runs of values but not positions. All three start
     * with 16842948, yet at index 1 ATTRS_35 and ATTRS_38 read 16842960 while ATTRS_36 reads
     * 16842965.
     */
    public static final int[] ATTRS_35 = { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968636, 2130968637, 2130968678, 2130968679, 2130968680, 2130968748, 2130968870, 2130968871, 2130969008, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969112, 2130969113, 2130969114, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969141, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969297, 2130969298, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969312, 2130969326, 2130969445, 2130969446, 2130969492, 2130969500, 2130969506, 2130969530, 2130969531, 2130969532, 2130969832, 2130969834, 2130969836, 2130969857 };
    public static final int[] ATTRS_36 = { 16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968678, 2130968679, 2130968680, 2130968748, 2130968787, 2130968788, 2130968789, 2130968790, 2130968791, 2130968867, 2130968870, 2130968871, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969112, 2130969113, 2130969114, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969141, 2130969238, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969297, 2130969298, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969312, 2130969317, 2130969326 };
    public static final int[] ATTRS_37 = { 2130968873, 2130969505 };
    public static final int[] ATTRS_38 = { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968636, 2130968637, 2130968678, 2130968679, 2130968680, 2130968748, 2130968866, 2130968870, 2130968871, 2130968983, 2130969008, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969112, 2130969113, 2130969114, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969141, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969292, 2130969293, 2130969294, 2130969295, 2130969297, 2130969298, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969312, 2130969326, 2130969445, 2130969446, 2130969492, 2130969500, 2130969506, 2130969532, 2130969834, 2130969836 };
    public static final int[] ATTRS_39 = { 2130969230, 2130969649 };
    public static final int[] ATTRS_40 = { 16842931, 2130969242, 2130969243, 2130969244, 2130969296, 2130969310, 2130969311 };
    public static final int[] ATTRS_41 = { 2130968647, 2130968962, 2130968963, 2130968964, 2130968965, 2130968966, 2130968967, 2130968969, 2130968970, 2130968971, 2130969408 };
    public static final int[] ATTRS_42 = { 2130968643, 2130968645, 2130968677, 2130968822, 2130969013, 2130969138, 2130969620, 2130969779 };
    public static final int[] ATTRS_43 = { 2130969030 };
    public static final int[] ATTRS_44 = { 2130968813, 2130969030, 2130969068, 2130969152, 2130969602, 2130969607 };
    public static final int[] ATTRS_45 = { 2130968681, 2130968682 };
    public static final int[] ATTRS_46 = { 16842766, 2130968666, 2130968667, 2130968696, 2130969030, 2130969047, 2130969080, 2130969081, 2130969152, 2130969163, 2130969398, 2130969526, 2130969551, 2130969588, 2130969591, 2130969602, 2130969844 };
    public static final int[] ATTRS_47 = { 2130968681 };
    public static final int[] ATTRS_48 = { 2130969218, 2130969331 };
    public static final int[] ATTRS_49 = { 2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969128, 2130969129 };
    public static final int[] ATTRS_50 = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969121, 2130969131, 2130969132, 2130969133, 2130969841 };
    public static final int[] ATTRS_51 = { 16843017, 16843264, 2130969135 };
    /**
     * ATTRS_53 is ATTRS_52 without its middle entry. Index 1 therefore reads 16842960 in ATTRS_52
     * but 16842961 in ATTRS_53, and index 2 exists only in ATTRS_52.
     */
    public static final int[] ATTRS_52 = { 16842755, 16842960, 16842961 };
    public static final int[] ATTRS_53 = { 16842755, 16842961 };
    public static final int[] ATTRS_54 = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
    public static final int[] ATTRS_55 = { 16843173, 16844052 };
    public static final int[] ATTRS_56 = { 2130968634, 2130968692, 2130968714, 2130968889, 2130968959, 2130969179, 2130969180, 2130969181, 2130969182, 2130969475, 2130969553, 2130969558, 2130969561, 2130969859 };
    public static final int[] ATTRS_57 = { 2130969353, 2130969354, 2130969355, 2130969477, 2130969479, 2130969480, 2130969483 };
    public static final int[] ATTRS_58 = { 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968961, 2130969137, 2130969445, 2130969447, 2130969832, 2130969834, 2130969836 };
    /**
     * ATTRS_59 and ATTRS_61 both have 21 entries and agree through slot 15. From slot 16 they
     * differ by one step: ATTRS_59[16] is 2130969861, while ATTRS_61[16] is 2130969860.
     */
    public static final int[] ATTRS_59 = { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968961, 2130969137, 2130969445, 2130969447, 2130969834, 2130969836, 2130969861, 2130969862, 2130969863, 2130969864, 2130969865 };
    public static final int[] ATTRS_60 = { 2130968961, 2130969008, 2130969137, 2130969228, 2130969447, 2130969492, 2130969494, 2130969495, 2130969496, 2130969497, 2130969614, 2130969834 };
    public static final int[] ATTRS_61 = { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968961, 2130969137, 2130969445, 2130969447, 2130969834, 2130969836, 2130969860, 2130969861, 2130969862, 2130969863, 2130969864 };
    public static final int[] ATTRS_62 = { 2130969137, 2130969447, 2130969448, 2130969449, 2130969464, 2130969466, 2130969467, 2130969838, 2130969839, 2130969840, 2130969854, 2130969855, 2130969856 };
    public static final int[] ATTRS_63 = { 16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968678, 2130968679, 2130968680, 2130968748, 2130968870, 2130968871, 2130969141, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969297, 2130969298, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969312, 2130969326, 2130969397, 2130969402, 2130969410, 2130969414 };
    public static final int[] ATTRS_64 = { 16842927, 16842948, 16843046, 16843047, 16843048, 2130968994, 2130969002, 2130969403, 2130969601 };
    public static final int[] ATTRS_65 = { 16842931, 16842996, 16842997, 16843137 };
    public static final int[] ATTRS_66 = { 2130969183, 2130969187 };
    public static final int[] ATTRS_67 = { 16843436, 16843437 };
    public static final int[] ATTRS_68 = { 2130968659, 2130968660, 2130968661, 2130968662 };
    public static final int[] ATTRS_69 = { 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361 };
    public static final int[] ATTRS_70 = { 16843296, 2130969608, 2130969609 };
    public static final int[] ATTRS_71 = { 16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968666, 2130968667, 2130968897, 2130969030, 2130969164, 2130969166, 2130969167, 2130969168, 2130969171, 2130969172, 2130969551, 2130969588, 2130969591, 2130969652, 2130969653 };
    public static final int[] ATTRS_72 = { 2130968754, 2130969585, 2130969613 };
    public static final int[] ATTRS_73 = { 16843277, 2130968972, 2130968973, 2130968974, 2130968975, 2130969461, 2130969537, 2130969877, 2130969878, 2130969879 };
    public static final int[] ATTRS_74 = { 16843191, 16843192, 16843193, 16843194, 2130969199, 2130969211, 2130969212, 2130969219, 2130969220, 2130969224 };
    public static final int[] ATTRS_75 = { 16843237, 2130968732, 2130968756, 2130968758, 2130968759, 2130968760, 2130968761, 2130969551, 2130969588, 2130969591, 2130969644, 2130969652, 2130969653 };
    public static final int[] ATTRS_76 = { 2130968727, 2130968747, 2130969846 };
    public static final int[] ATTRS_77 = { 2130968995, 2130969000, 2130969001, 2130969003, 2130969236 };
    public static final int[] ATTRS_78 = { 2130968727, 2130969846 };
    public static final int[] ATTRS_79 = { 2130969588, 2130969591 };
    public static final int[] ATTRS_80 = { 16843958, 16844159, 2130969330 };
    public static final int[] ATTRS_81 = { 16842804, 16844159, 2130969330 };
    public static final int[] ATTRS_82 = { 2130968801, 2130969229 };
    public static final int[] ATTRS_83 = { 2130969349, 2130969351, 2130969454, 2130969661, 2130969798 };
    public static final int[] ATTRS_84 = { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };
    public static final int[] ATTRS_85 = { 16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968633, 2130968874, 2130969171, 2130969172, 2130969463, 2130969596, 2130969818 };
    public static final int[] ATTRS_86 = { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969525, 2130969654 };
    public static final int[] ATTRS_87 = { 2130969415, 2130969416, 2130969417, 2130969418, 2130969419, 2130969420 };
    public static final int[] ATTRS_88 = { 2130968636, 2130968637, 2130969008, 2130969444, 2130969446, 2130969492, 2130969530, 2130969531, 2130969532, 2130969834 };
    public static final int[] ATTRS_89 = { 2130969465, 2130969468 };
    public static final int[] ATTRS_90 = { 2130968640, 2130968960, 2130969238, 2130969422, 2130969445, 2130969603 };
    public static final int[] ATTRS_91 = { 2130968976, 2130969239 };
    public static final int[] ATTRS_92 = { 2130969709, 2130969710, 2130969711 };
    /**
     * ATTRS_93's five slots are named 0 to 4. Its first three values are below 16843174 and its
     * last two are 2130969352 and 2130969588.
     */
    public static final int[] ATTRS_93 = { 16843093, 16843097, 16843173, 2130969352, 2130969588 };
    public static final int[] ATTRS_94 = { 2130968666, 2130969030, 2130969197, 2130969198, 2130969203, 2130969204, 2130969208, 2130969209, 2130969210, 2130969222, 2130969223, 2130969224, 2130969234, 2130969404 };
    public static final int[] ATTRS_95 = { 2130969145, 2130969206, 2130969405, 2130969477, 2130969483 };
    /**
     * ATTRS_96 is the array indexed by ATTRS_96_INDEX_0 to ATTRS_96_INDEX_34. Its 35 values rise
     * from 16842931 at slot 0 to 2130969819 at slot 34.
     */
    public static final int[] ATTRS_96 = { 16842931, 16842964, 16842973, 16843039, 2130968699, 2130969000, 2130969001, 2130969019, 2130969030, 2130969145, 2130969198, 2130969200, 2130969202, 2130969203, 2130969204, 2130969205, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969221, 2130969224, 2130969225, 2130969404, 2130969588, 2130969591, 2130969655, 2130969656, 2130969657, 2130969658, 2130969819 };
    public static final int[] ATTRS_97 = { 2130968798, 2130969708 };
    public static final int[] ATTRS_98 = { 2130968648, 2130969005, 2130969006, 2130969007, 2130969329, 2130969393, 2130969401, 2130969450, 2130969459, 2130969470, 2130969552, 2130969628, 2130969629, 2130969630, 2130969631, 2130969632, 2130969820, 2130969821, 2130969822 };
    public static final int[] ATTRS_99 = { 16843126, 16843465, 2130969474 };
    public static final int[] ATTRS_100 = { 2130969641 };
    public static final int[] ATTRS_101 = { 16842972, 16843551, 2130969284, 2130969445, 2130969857 };
    public static final int[] ATTRS_102 = { 2130969384 };
    public static final int[] ATTRS_103 = { 2130969412, 2130969848 };
    public static final int[] ATTRS_104 = { 2130969476, 2130969482 };
    public static final int[] ATTRS_105 = { 16842948, 16842987, 16842993, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969240, 2130969550, 2130969619, 2130969634 };
    public static final int[] ATTRS_106 = { 2130969192 };
    public static final int[] ATTRS_107 = { 2130968688 };
    public static final int[] ATTRS_108 = { 16842970, 16843039, 16843296, 16843364, 2130968803, 2130968865, 2130968977, 2130969140, 2130969173, 2130969237, 2130969533, 2130969534, 2130969574, 2130969575, 2130969659, 2130969668, 2130969858 };
    public static final int[] ATTRS_109 = { 2130968892, 2130968893, 2130968894, 2130968895, 2130968896, 2130968898, 2130968899, 2130968900, 2130968901, 2130968902 };
    public static final int[] ATTRS_110 = { 2130968881, 2130968882, 2130968883, 2130968884, 2130968885, 2130968886, 2130968887, 2130969588, 2130969591, 2130969652, 2130969653 };
    public static final int[] ATTRS_111 = { 16842766, 16842788, 16843078, 16843486, 16843487, 2130969142, 2130969143, 2130969232, 2130969233, 2130969780, 2130969781, 2130969782, 2130969783, 2130969784, 2130969788, 2130969789, 2130969790, 2130969794, 2130969824, 2130969825, 2130969826, 2130969828 };
    public static final int[] ATTRS_112 = { 2130969616, 2130969617, 2130969618 };
    public static final int[] ATTRS_113 = { 16843039, 2130968612, 2130968638, 2130968663, 2130968666, 2130968667, 2130969030, 2130969394 };
    public static final int[] ATTRS_114 = { 16842930, 16843126, 16843131, 16843362, 2130969509 };
    public static final int[] ATTRS_115 = { 16842960, 2130968872 };
    public static final int[] ATTRS_116 = { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
    public static final int[] ATTRS_117 = { 16843161 };
    public static final int[] ATTRS_118 = { 2130968978 };
    public static final int[] ATTRS_119 = { 16843044, 16843045, 16843074, 2130969605, 2130969627, 2130969672, 2130969673, 2130969677, 2130969785, 2130969786, 2130969787, 2130969823, 2130969830, 2130969831 };
    public static final int[] ATTRS_120 = { 2130969846 };
    public static final int[] ATTRS_121 = { 16842754, 16842994, 16843087 };
    /**
     * In ATTRS_122, slots 0 to 21 run without a gap from 2130969680 to 2130969701. The last four
     * slots hold 2130969703, 2130969705, 2130969706 and 2130969707.
     */
    public static final int[] ATTRS_122 = { 2130969680, 2130969681, 2130969682, 2130969683, 2130969684, 2130969685, 2130969686, 2130969687, 2130969688, 2130969689, 2130969690, 2130969691, 2130969692, 2130969693, 2130969694, 2130969695, 2130969696, 2130969697, 2130969698, 2130969699, 2130969700, 2130969701, 2130969703, 2130969705, 2130969706, 2130969707 };
    public static final int[] ATTRS_123 = { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969122, 2130969132, 2130969712, 2130969767 };
    public static final int[] ATTRS_124 = { 2130969762 };
    /**
     * ATTRS_125's first seven values are below 16843099. The other 60 start at 2130968703. Slot 7
     * is the first of those larger values, and ATTRS_125_INDEX_7 names it.
     */
    public static final int[] ATTRS_125 = { 16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968703, 2130968704, 2130968705, 2130968706, 2130968707, 2130968708, 2130968709, 2130968710, 2130968711, 2130968712, 2130968713, 2130968903, 2130968904, 2130968905, 2130968906, 2130968907, 2130968908, 2130969039, 2130969040, 2130969041, 2130969042, 2130969043, 2130969044, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969056, 2130969059, 2130969147, 2130969148, 2130969149, 2130969150, 2130969155, 2130969156, 2130969157, 2130969158, 2130969487, 2130969488, 2130969489, 2130969490, 2130969491, 2130969502, 2130969503, 2130969504, 2130969522, 2130969523, 2130969524, 2130969588, 2130969591, 2130969636, 2130969637, 2130969638, 2130969639, 2130969640, 2130969665, 2130969666, 2130969667 };
    public static final int[] ATTRS_126 = { 16842804, 2130969045, 2130969046 };
    public static final int[] ATTRS_127 = { 16842927, 16843072, 2130968721, 2130968811, 2130968812, 2130968875, 2130968876, 2130968877, 2130968878, 2130968879, 2130968880, 2130969348, 2130969350, 2130969395, 2130969404, 2130969452, 2130969453, 2130969509, 2130969660, 2130969662, 2130969663, 2130969797, 2130969801, 2130969802, 2130969803, 2130969804, 2130969805, 2130969806, 2130969808, 2130969809 };
    public static final int[] ATTRS_128 = { 16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968666 };
    public static final int[] ATTRS_129 = { 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969832 };
    public static final int[] ATTRS_130 = { 16842960, 2130968656, 2130968868, 2130968869, 2130969024, 2130969239, 2130969442, 2130969492, 2130969635, 2130969833, 2130969835 };
    public static final int[] ATTRS_131 = { 2130968872, 2130969546, 2130969547, 2130969548, 2130969549 };
    public static final int[] ATTRS_132 = { 16842752, 16842970, 2130969478, 2130969481, 2130969777 };
    public static final int[] ATTRS_133 = { 16842964, 2130968666, 2130968667 };
    public static final int[] ATTRS_134 = { 16842948 };
    /**
     * Reading any array field of this class triggers its one-time static initialization. That
     * builds all 135 arrays together, including ones the caller never reads.
     */
    public static final int[] ATTRS_135 = { 16842960, 16842994, 16842995 };
}
