/*
 * Holds one required byte-string orderId at field number 1 and encodes it with protostuff, the
 * class serving as its own schema through the shared DEFAULT_INSTANCE. isInitialized is false
 * while orderId is null, and writeTo throws UninitializedMessageException in that case, so orderId
 * must be set before writing. mergeFrom fills orderId from field 1 and passes any other number to
 * the input.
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

public final class OrderStatusRequest implements Externalizable, Message<OrderStatusRequest>, Schema<OrderStatusRequest>
{

    public static Schema<OrderStatusRequest> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static OrderStatusRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared as the schema. Its orderId stays null, so it cannot itself be written.
     */
    static final OrderStatusRequest DEFAULT_INSTANCE = new OrderStatusRequest();
    

    /**
     * Stored as a protostuff ByteString. Null means unset; an empty ByteString still counts as
     * set.
     */
    private ByteString orderId;

    public OrderStatusRequest()
    {
        
    }

    /**
     * Sets the required field, so the instance can be written straight away.
     */
    public OrderStatusRequest(
        ByteString orderId
    )
    {
        this.orderId = orderId;
    }

    // getters and setters

    // orderId

    public ByteString getOrderId()
    {
        return orderId;
    }

    public OrderStatusRequest setOrderId(ByteString orderId)
    {
        this.orderId = orderId;
        return this;
    }

    // java serialization

    @Override
    public void readExternal(ObjectInput in) throws IOException
    {
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    @Override
    public Schema<OrderStatusRequest> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    @Override
    public OrderStatusRequest newMessage()
    {
        return new OrderStatusRequest();
    }

    @Override
    public Class<OrderStatusRequest> typeClass()
    {
        return OrderStatusRequest.class;
    }

    @Override
    public String messageName()
    {
        return OrderStatusRequest.class.getSimpleName();
    }

    @Override
    public String messageFullName()
    {
        return OrderStatusRequest.class.getName();
    }

    @Override
    public boolean isInitialized(OrderStatusRequest message)
    {
        // Tests only for null, not for length, so an empty id passes.
        return message.orderId != null;
    }

    @Override
    public void mergeFrom(Input input, OrderStatusRequest message) throws IOException
    {
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    // A later occurrence of field 1 replaces the earlier bytes.
                    message.orderId = input.readBytes();
                    break;

                default:
                    input.handleUnknownField(number, this);
            }   
        }
    }


    @Override
    public void writeTo(Output output, OrderStatusRequest message) throws IOException
    {
        // The check comes before anything is written, so a failure leaves the output untouched for
        // this message.
        if(message.orderId == null)
            throw new UninitializedMessageException(message);
        // In protobuf format, a 3-byte id becomes tag byte 10 ((1 << 3) | 2, length-delimited),
        // then length byte 3, then the 3 bytes.
        output.writeBytes(1, message.orderId, false);
    }

    @Override
    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "orderId";
            default: return null;
        }
    }

    @Override
    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        // An unknown name gives 0, which no field uses.
        return number == null ? 0 : number.intValue();
    }

    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("orderId", 1);
    }

    @Override
    public String toString() {
        return "OrderStatusRequest{" +
                "orderId=" + orderId +
                '}';
    }
}
