/*
 * Describes how an order is to be priced and placed. It holds a required order type, optional
 * limit price, stop price, price distance and chunk size as Decimal messages, and an optional
 * interval stored as a Long. protostuff reads and writes it with the class serving as its own
 * schema. mergeFrom dispatches on field numbers 1 to 6 until number 0. writeTo throws
 * UninitializedMessageException when type is unset, then writes each other field only when
 * non-null. Java serialization reuses the same pair through GraphIOUtil's length-delimited form.
 */
package eu.milaren.broker.proto;

import eu.milaren.commons.protobuf.Decimal;

import io.protostuff.EnumLite;
import io.protostuff.GraphIOUtil;
import io.protostuff.Input;
import io.protostuff.Message;
import io.protostuff.Output;
import io.protostuff.Schema;
import io.protostuff.UninitializedMessageException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Type of order.
 */
public final class OrderType implements Externalizable, Message<OrderType>, Schema<OrderType>
{

    public static Schema<OrderType> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static OrderType getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Returned as the schema by getSchema and cachedSchema; the schema methods use only their
     * message argument, so one shared instance holds no per-message state.
     */
    static final OrderType DEFAULT_INSTANCE = new OrderType();

    
    private Type type;
    /**
     * The four Decimal fields are nested messages, each written with Decimal's schema under its
     * own field number, 2 to 5.
     */
    private Decimal limitPrice;
    private Decimal stopPrice;
    private Decimal priceDistance;
    private Decimal chunkSize;
    /**
     * Boxed so null can mean unset, which writeTo skips; a set value goes out as an unsigned
     * 64-bit varint in field 6.
     */
    private Long placeInterval;

    public OrderType()
    {
        
    }

    /**
     * Fills only the required type; every price field stays null and is omitted on write.
     */
    public OrderType(
        Type type)
    {
        this.type = type;
    }

    
    @Override
    public String toString()
    {
        return "OrderType{" + "type=" + type + ", limitPrice=" + limitPrice + ", stopPrice=" + stopPrice + ", priceDistance=" + priceDistance + ", chunkSize=" + chunkSize + ", placeInterval=" + placeInterval + '}';
    }
    
    
    // getters and setters

    // type

    public Type getType()
    {
        return type;
    }

    public OrderType setType(Type type)
    {
        this.type = type;
        return this;
    }

    // limitPrice

    public Decimal getLimitPrice()
    {
        return limitPrice;
    }

    public OrderType setLimitPrice(Decimal limitPrice)
    {
        this.limitPrice = limitPrice;
        return this;
    }

    // stopPrice

    public Decimal getStopPrice()
    {
        return stopPrice;
    }

    public OrderType setStopPrice(Decimal stopPrice)
    {
        this.stopPrice = stopPrice;
        return this;
    }

    // priceDistance

    public Decimal getPriceDistance()
    {
        return priceDistance;
    }

    public OrderType setPriceDistance(Decimal priceDistance)
    {
        this.priceDistance = priceDistance;
        return this;
    }

    // chunkSize

    public Decimal getChunkSize()
    {
        return chunkSize;
    }

    public OrderType setChunkSize(Decimal chunkSize)
    {
        this.chunkSize = chunkSize;
        return this;
    }

    // placeInterval

    public Long getPlaceInterval()
    {
        return placeInterval;
    }

    public OrderType setPlaceInterval(Long placeInterval)
    {
        this.placeInterval = placeInterval;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    public Schema<OrderType> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public OrderType newMessage()
    {
        return new OrderType();
    }

    public Class<OrderType> typeClass()
    {
        return OrderType.class;
    }

    public String messageName()
    {
        return OrderType.class.getSimpleName();
    }

    public String messageFullName()
    {
        return OrderType.class.getName();
    }

    public boolean isInitialized(OrderType message)
    {
        // Only type is required; every Decimal field and placeInterval may be null.
        return message.type != null;
    }

    public void mergeFrom(Input input, OrderType message) throws IOException
    {
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    // A number outside 0 to 7 makes valueOf return null and clears type, so the
                    // message fails isInitialized and writeTo until type is set again; 0 itself
                    // decodes to UNKNOWN, not null.
                    message.type = Type.valueOf(input.readEnum());
                    break;

                case 2:
                    // The current limitPrice is handed in so the library can merge repeated
                    // field-2 data into it; stopPrice, priceDistance and chunkSize below work the
                    // same way.
                    message.limitPrice = input.mergeObject(message.limitPrice, Decimal.getSchema());
                    break;

                case 3:
                    message.stopPrice = input.mergeObject(message.stopPrice, Decimal.getSchema());
                    break;

                case 4:
                    message.priceDistance = input.mergeObject(message.priceDistance, Decimal.getSchema());
                    break;

                case 5:
                    message.chunkSize = input.mergeObject(message.chunkSize, Decimal.getSchema());
                    break;

                case 6:
                    // Autoboxed into the Long field; a later field 6 overwrites the earlier value
                    // rather than merging with it.
                    message.placeInterval = input.readUInt64();
                    break;
                default:
                    input.handleUnknownField(number, this);
            }   
        }
    }

    
    public void writeTo(Output output, OrderType message) throws IOException
    {
        // Runs before any output, so a missing type aborts the write with nothing emitted for this
        // message.
        if(message.type == null)
            throw new UninitializedMessageException(message);
        // UNKNOWN has number 0 and is still written here, so setting it passes the required check.
        output.writeEnum(1, message.type.number, false);

        if(message.limitPrice != null)
             output.writeObject(2, message.limitPrice, Decimal.getSchema(), false);


        if(message.stopPrice != null)
             output.writeObject(3, message.stopPrice, Decimal.getSchema(), false);


        if(message.priceDistance != null)
             output.writeObject(4, message.priceDistance, Decimal.getSchema(), false);


        if(message.chunkSize != null)
             output.writeObject(5, message.chunkSize, Decimal.getSchema(), false);


        // The null check guards the unboxing of placeInterval in writeUInt64.
        if(message.placeInterval != null)
            output.writeUInt64(6, message.placeInterval, false);
    }

    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "type";
            case 2: return "limitPrice";
            case 3: return "stopPrice";
            case 4: return "priceDistance";
            case 5: return "chunkSize";
            case 6: return "placeInterval";
            default: return null;
        }
    }

    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        // Names absent from __fieldMap give 0, which mergeFrom treats as end of message.
        return number == null ? 0 : number.intValue();
    }
    
    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("type", 1);
        __fieldMap.put("limitPrice", 2);
        __fieldMap.put("stopPrice", 3);
        __fieldMap.put("priceDistance", 4);
        __fieldMap.put("chunkSize", 5);
        __fieldMap.put("placeInterval", 6);
    }
    
    /**
     * Numbering starts at 0 with UNKNOWN; valueOf must list every constant, since any number it
     * misses decodes to null.
     */
    public enum Type implements EnumLite<Type>
    {
        UNKNOWN(0),
        MARKET(1),
        LIMIT(2),
        STOP(3),
        STOP_LIMIT(4),
        TWAP(5),
        TRAILING_STOP(6),
        ICEBERG(7);
        
        public final int number;
        
        private Type (int number)
        {
            this.number = number;
        }
        
        public int getNumber()
        {
            return number;
        }
        
        public static Type valueOf(int number)
        {
            switch(number)
            {
                case 0: return UNKNOWN;
                case 1: return MARKET;
                case 2: return LIMIT;
                case 3: return STOP;
                case 4: return STOP_LIMIT;
                case 5: return TWAP;
                case 6: return TRAILING_STOP;
                case 7: return ICEBERG;
                default: return null;
            }
        }
    }
    
}
