/*
 * Trade-side enum whose wire numbers are 2 and 3; valueOf(int) maps those back and returns null
 * for any other number.
 */
package eu.milaren.broker.proto;

public enum Side implements io.protostuff.EnumLite<Side>
{
    BUY(2),
    SELL(3);
    
    public final int number;
    
    private Side (int number)
    {
        this.number = number;
    }
    
    public int getNumber() { return number; }
    
    public static Side valueOf(int number)
    {
        switch(number)
        {
            case 2: return BUY;
            case 3: return SELL;
            default: return null;
        }
    }
}
