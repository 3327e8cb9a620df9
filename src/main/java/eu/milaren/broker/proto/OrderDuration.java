/*
 * Describes how long an order stays active, as a protostuff message that is also its own schema.
 * It has a required Type enum in field 1 and an optional gttTimestamp in field 3. mergeFrom reads
 * fields until it gets number 0, and writeTo throws if type is null but writes gttTimestamp only
 * when set. Java serialization goes through the same schema in length-delimited form. Field number
 * 2 is not used, so a field 2 on the wire goes to handleUnknownField.
 */
package eu.milaren.broker.proto;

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

@SuppressWarnings("all")
public final class OrderDuration implements Externalizable, Message<OrderDuration>, Schema<OrderDuration>{


public static Schema<OrderDuration> getSchema()
{
    return DEFAULT_INSTANCE;
}

public static OrderDuration getDefaultInstance()
{
    return DEFAULT_INSTANCE;
}

static final OrderDuration DEFAULT_INSTANCE = new OrderDuration();




private Type type;
/**
 * Boxed so that null means absent; carried as an unsigned 64-bit varint in field 3.
 */
private Long gttTimestamp;

public OrderDuration()
{
    
}

public OrderDuration(
            Type type                )
{
    this.type = type;
}

@Override
public String toString() {
    return "OrderDuration{" +
        "type=" + type +
        ", gttTimestamp=" + gttTimestamp +
    '}';
}

// getters and setters

// type

public Type getType()
{
    return type;
}


public OrderDuration setType(Type type)
{
    this.type = type;
    return this;
}

// gttTimestamp

public Long getGttTimestamp()
{
    return gttTimestamp;
}


public OrderDuration setGttTimestamp(Long gttTimestamp)
{
    this.gttTimestamp = gttTimestamp;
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

public Schema<OrderDuration> cachedSchema()
{
    return DEFAULT_INSTANCE;
}

public OrderDuration newMessage()
{
    return new OrderDuration();
}

public Class<OrderDuration> typeClass()
{
    return OrderDuration.class;
}

public String messageName()
{
    return OrderDuration.class.getSimpleName();
}

public String messageFullName()
{
    return OrderDuration.class.getName();
}

public boolean isInitialized(OrderDuration message)
{
    return
        message.type != null;
}

public void mergeFrom(Input input, OrderDuration message) throws IOException
{
    for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
    {
        switch(number)
        {
            case 0:
                return;
            case 1:
                // Type.valueOf returns null for unlisted numbers such as 5 or 9. This leaves type
                // null, so the message fails isInitialized and writeTo throws.
                message.type = Type.valueOf(input.readEnum());
                break;
            case 3:
                message.gttTimestamp = input.readUInt64();
                break;
            default:
                input.handleUnknownField(number, this);
        }   
    }
}


public void writeTo(Output output, OrderDuration message) throws IOException
{
    if(message.type == null)
        throw new UninitializedMessageException(message);
    // Writes the constant's wire number: AT_THE_OPENING is sent as 6, although its ordinal is 5.
    output.writeEnum(1, message.type.number, false);

    if(message.gttTimestamp != null)
        output.writeUInt64(3, message.gttTimestamp, false);
}

public String getFieldName(int number)
{
    switch(number)
    {
        case 1: return "type";
        case 3: return "gttTimestamp";
        default: return null;
    }
}

/**
 * Names not in __fieldMap map to 0, which mergeFrom treats as end of message.
 */
public int getFieldNumber(String name)
{
    final Integer number = __fieldMap.get(name);
    return number == null ? 0 : number.intValue();
}

private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
static
{
    __fieldMap.put("type", 1);
    __fieldMap.put("gttTimestamp", 3);
}




/**
 * The wire numbers skip 5, so they cannot be derived from ordinals, and valueOf lists each one
 * explicitly.
 */
public enum Type implements io.protostuff.EnumLite<Type>
{
    UNKNOWN(0),
    DAY(1),
    IMMEDIATE_OR_CANCEL(2),
    FILL_OR_KILL(3),
    GOOD_TILL_CANCEL(4),
    AT_THE_OPENING(6),
    AT_THE_CLOSE(7),
    GOOD_TILL_TIME(8);
    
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
            case 1: return DAY;
            case 2: return IMMEDIATE_OR_CANCEL;
            case 3: return FILL_OR_KILL;
            case 4: return GOOD_TILL_CANCEL;
            case 6: return AT_THE_OPENING;
            case 7: return AT_THE_CLOSE;
            case 8: return GOOD_TILL_TIME;
            default: return null;
        }
    }
}





}
