/*
 * Single-field message carrying an order id as raw bytes, written as field 1. The field is
 * required: isInitialized is true only when orderId is non-null, and writeTo throws
 * UninitializedMessageException otherwise. The class is its own protostuff Schema, and its Java
 * serialization hooks delegate to GraphIOUtil with that schema, so both paths share one encoding.
 */
package eu.milaren.orderdb.proto.client;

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

public final class UnknownOrder implements Externalizable, Message<UnknownOrder>, Schema<UnknownOrder>
{

    public static Schema<UnknownOrder> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static UnknownOrder getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * getSchema, getDefaultInstance and cachedSchema all return this same instance.
     */
    static final UnknownOrder DEFAULT_INSTANCE = new UnknownOrder();

            
    private ByteString orderId;

    public UnknownOrder()
    {
        
    }

    public UnknownOrder(
            ByteString orderId
    )
    {
        this.orderId = orderId;
    }

    @Override
    public String toString() {
        return "UnknownOrder{" +
                "orderId=" + orderId +
                '}';
    }

    // getters and setters

    // orderId

    public ByteString getOrderId()
    {
        return orderId;
    }


    public UnknownOrder setOrderId(ByteString orderId)
    {
        this.orderId = orderId;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads the length prefix that writeExternal wrote, then merges the fields into this
        // object.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    public Schema<UnknownOrder> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public UnknownOrder newMessage()
    {
        return new UnknownOrder();
    }

    public Class<UnknownOrder> typeClass()
    {
        return UnknownOrder.class;
    }

    public String messageName() {
        return UnknownOrder.class.getSimpleName();
    }

    public String messageFullName() {
        return UnknownOrder.class.getName();
    }

    public boolean isInitialized(UnknownOrder message)
    {
        return
            message.orderId != null;
    }

    public void mergeFrom(Input input, UnknownOrder message) throws IOException
    {
        // Field 1 is the only known field. A 0 ends the loop, and any other number goes to
        // handleUnknownField, so extra fields in the input do not stop parsing.
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    message.orderId = input.readBytes();
                    break;
                default:
                    input.handleUnknownField(number, this);
            }   
        }
    }


    public void writeTo(Output output, UnknownOrder message) throws IOException
    {

        // Because this is the only field, a null orderId aborts the write before anything is
        // output.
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

    public int getFieldNumber(String name)
    {
        // Looks the name up in __fieldMap: "orderId" gives 1, and any other name gives 0.
        final Integer number = __fieldMap.get(name);
        return number == null ? 0 : number.intValue();
    }

    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("orderId", 1);
    }
    
}
