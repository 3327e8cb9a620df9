/*
 * Lists the ways an order's schedule can be handled, pairing each constant with a wire number from
 * 1 to 4.
 */
package eu.milaren.broker.proto;

import io.protostuff.EnumLite;

public enum ScheduleBehavior implements EnumLite<ScheduleBehavior>
{
    LEGACY(1),
    ALWAYS_PLACE(2),
    DELAY(3),
    REJECT(4);

    public final int number;

    private ScheduleBehavior(int number)
    {
        this.number = number;
    }

    public int getNumber()
    {
        return number;
    }

    /**
     * Returns null for any number outside 1 to 4.
     */
    public static ScheduleBehavior valueOf(int number)
    {
        switch(number)
        {
            case 1: return LEGACY;
            case 2: return ALWAYS_PLACE;
            case 3: return DELAY;
            case 4: return REJECT;

            default: return null;
        }
    }
}
