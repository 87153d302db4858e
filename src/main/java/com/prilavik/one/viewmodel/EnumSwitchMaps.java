/*
 * Holds three lookup tables that turn an enum constant's ordinal into a small case number, so code
 * can branch on ParameterDirection or FieldType by reading an int array. Each table is sized from
 * values().length and filled once in the static initializer. A constant that is not assigned keeps
 * the default 0. The two FieldType tables agree from Text through Byte and differ after that.
 */
package com.prilavik.one.viewmodel;

public final class EnumSwitchMaps {

    /**
     * In is never assigned, so In reads 0 while Out, Ref and Return read 1, 2 and 3; for example,
     * the entry at ParameterDirection.Ref.ordinal() is 2.
     */
    public static final int[] $SwitchMap$com$prilavik$one$viewmodel$ParameterDirection = new int[ParameterDirection.values().length];
    public static final int[] $SwitchMap$com$prilavik$one$viewmodel$FieldType;
    public static final int[] $SwitchMap$com$prilavik$one$viewmodel$FieldType$;

    static {
        $SwitchMap$com$prilavik$one$viewmodel$ParameterDirection[ParameterDirection.Out.ordinal()] = 1;
        $SwitchMap$com$prilavik$one$viewmodel$ParameterDirection[ParameterDirection.Ref.ordinal()] = 2;
        $SwitchMap$com$prilavik$one$viewmodel$ParameterDirection[ParameterDirection.Return.ordinal()] = 3;
        // Indexing by ordinal() ties each number to its constant, not to the constant's place in
        // FieldType's declaration: Int is declared first but gets 5. NOTHING is never assigned and
        // reads 0.
        $SwitchMap$com$prilavik$one$viewmodel$FieldType = new int[FieldType.values().length];
        $SwitchMap$com$prilavik$one$viewmodel$FieldType[FieldType.Text.ordinal()] = 1;
        $SwitchMap$com$prilavik$one$viewmodel$FieldType[FieldType.Phone.ordinal()] = 2;
        $SwitchMap$com$prilavik$one$viewmodel$FieldType[FieldType.Email.ordinal()] = 3;
        $SwitchMap$com$prilavik$one$viewmodel$FieldType[FieldType.Password.ordinal()] = 4;
        $SwitchMap$com$prilavik$one$viewmodel$FieldType[FieldType.Int.ordinal()] = 5;
        $SwitchMap$com$prilavik$one$viewmodel$FieldType[FieldType.Boolean.ordinal()] = 6;
        $SwitchMap$com$prilavik$one$viewmodel$FieldType[FieldType.Long.ordinal()] = 7;
        $SwitchMap$com$prilavik$one$viewmodel$FieldType[FieldType.Decimal.ordinal()] = 8;
        $SwitchMap$com$prilavik$one$viewmodel$FieldType[FieldType.Double.ordinal()] = 9;
        $SwitchMap$com$prilavik$one$viewmodel$FieldType[FieldType.DateTime.ordinal()] = 10;
        $SwitchMap$com$prilavik$one$viewmodel$FieldType[FieldType.Byte.ordinal()] = 11;
        $SwitchMap$com$prilavik$one$viewmodel$FieldType[FieldType.BandAid.ordinal()] = 12;
        $SwitchMap$com$prilavik$one$viewmodel$FieldType[FieldType.Custom.ordinal()] = 13;
        // This second table leaves BandAid out, so BandAid and NOTHING both read 0 here, and
        // Custom gets 12 instead of 13.
        $SwitchMap$com$prilavik$one$viewmodel$FieldType$ = new int[FieldType.values().length];
        $SwitchMap$com$prilavik$one$viewmodel$FieldType$[FieldType.Text.ordinal()] = 1;
        $SwitchMap$com$prilavik$one$viewmodel$FieldType$[FieldType.Phone.ordinal()] = 2;
        $SwitchMap$com$prilavik$one$viewmodel$FieldType$[FieldType.Email.ordinal()] = 3;
        $SwitchMap$com$prilavik$one$viewmodel$FieldType$[FieldType.Password.ordinal()] = 4;
        $SwitchMap$com$prilavik$one$viewmodel$FieldType$[FieldType.Int.ordinal()] = 5;
        $SwitchMap$com$prilavik$one$viewmodel$FieldType$[FieldType.Boolean.ordinal()] = 6;
        $SwitchMap$com$prilavik$one$viewmodel$FieldType$[FieldType.Long.ordinal()] = 7;
        $SwitchMap$com$prilavik$one$viewmodel$FieldType$[FieldType.Decimal.ordinal()] = 8;
        $SwitchMap$com$prilavik$one$viewmodel$FieldType$[FieldType.Double.ordinal()] = 9;
        $SwitchMap$com$prilavik$one$viewmodel$FieldType$[FieldType.DateTime.ordinal()] = 10;
        $SwitchMap$com$prilavik$one$viewmodel$FieldType$[FieldType.Byte.ordinal()] = 11;
        $SwitchMap$com$prilavik$one$viewmodel$FieldType$[FieldType.Custom.ordinal()] = 12;
    }

}
