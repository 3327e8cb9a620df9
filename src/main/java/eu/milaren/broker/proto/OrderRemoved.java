/*
 * Carries a single required order id as bytes field 1, in a class that is also its own protostuff
 * schema. mergeFrom reads until it gets field number 0 and sends any field other than 1 to
 * handleUnknownField. writeTo throws UninitializedMessageException when orderId is null.
 * readExternal and writeExternal route Java serialization through the same schema.
 */
package eu.milaren.broker.proto;

import io.protostuff.ByteString;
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
public final class OrderRemoved implements Externalizable, Message<OrderRemoved>, Schema<OrderRemoved>{


public static Schema<OrderRemoved> getSchema()
{
    return DEFAULT_INSTANCE;
}

public static OrderRemoved getDefaultInstance()
{
    return DEFAULT_INSTANCE;
}

/**
 * Shared instance returned by getSchema, getDefaultInstance and cachedSchema; the schema methods
 * act only on their message argument.
 */
static final OrderRemoved DEFAULT_INSTANCE = new OrderRemoved();




private ByteString orderId;

public OrderRemoved()
{
    
}

public OrderRemoved(
            ByteString orderId                )
{
    this.orderId = orderId;
}

@Override
public String toString() {
    return "OrderRemoved{" +
        "orderId=" + orderId +
    '}';
}

// getters and setters

// order id

public ByteString getOrderId()
{
    return orderId;
}


public OrderRemoved setOrderId(ByteString orderId)
{
    this.orderId = orderId;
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

public Schema<OrderRemoved> cachedSchema()
{
    return DEFAULT_INSTANCE;
}

public OrderRemoved newMessage()
{
    return new OrderRemoved();
}

public Class<OrderRemoved> typeClass()
{
    return OrderRemoved.class;
}

public String messageName()
{
    return OrderRemoved.class.getSimpleName();
}

public String messageFullName()
{
    return OrderRemoved.class.getName();
}

public boolean isInitialized(OrderRemoved message)
{
    return
        message.orderId != null;
}

public void mergeFrom(Input input, OrderRemoved message) throws IOException
{
    for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
    {
        switch(number)
        {
            case 0:
                return;
            case 1:
                // If field 1 appears more than once, the last occurrence replaces earlier values.
                message.orderId = input.readBytes();
                break;
            default:
                input.handleUnknownField(number, this);
        }   
    }
}


/**
 * orderId is the only field, so when it is null nothing is written before the exception.
 */
public void writeTo(Output output, OrderRemoved message) throws IOException
{
    if(message.orderId == null)
        throw new UninitializedMessageException(message);
    output.writeBytes(1, message.orderId, false);
}

public String getFieldName(int number)
{
    switch(number)
    {
        case 1: return "orderId";
        default: return null;
    }
}

/**
 * Returns 0 for any name other than orderId.
 */
public int getFieldNumber(String name)
{
    final Integer number = __fieldMap.get(name);
    return number == null ? 0 : number.intValue();
}

private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
static
{
    __fieldMap.put("orderId", 1);
}


}
