package enums;

/**
 * Turns a 1-based enum number back into its ordinal.
 */
public final class EnumUnboxing {

    private EnumUnboxing() {
    }

    public static int ordinal(int number) {
        return number - 1;
    }
}
