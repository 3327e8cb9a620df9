/*
 * Carries an order identifier with an optional cancel-on-disconnect flag and acts as its own
 * protostuff schema. orderId (tag 1) is required: isInitialized checks it, and writeTo throws
 * UninitializedMessageException when it is null. cancelOnDisconnect (tag 2) is written only when
 * it is non-null and not the shared default object. Java serialization goes through readExternal
 * and writeExternal, which use protostuff's length-delimited graph codec.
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

public final class RequestOrderStatus implements Externalizable, Message<RequestOrderStatus>, Schema<RequestOrderStatus> {

    public static Schema<RequestOrderStatus> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static RequestOrderStatus getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final RequestOrderStatus DEFAULT_INSTANCE = new RequestOrderStatus();

    /**
     * writeTo compares against this object with !=, so only this exact instance counts as the
     * default; a false from readBool or from a literal is a different object and gets written.
     */
    static final Boolean DEFAULT_CANCEL_ON_DISCONNECT = new Boolean(false);

    private ByteString orderId;

    private Boolean cancelOnDisconnect = RequestOrderStatus.DEFAULT_CANCEL_ON_DISCONNECT;

    /**
     * Externalizable needs this public no-argument constructor; it leaves orderId null, so the
     * message cannot be written until setOrderId is called.
     */
    public RequestOrderStatus()
    {}

    public RequestOrderStatus(
        ByteString orderId)
    {
        this.orderId = orderId;
    }

    public String toString(){
        return "RequestOrderStatus{orderId=" + orderId +
            ", cancelOnDisconnect=" + cancelOnDisconnect +
            "}";
    }

    public ByteString getOrderId()
    {
        return orderId;
    }

    public RequestOrderStatus setOrderId(ByteString orderId)
    {
        this.orderId = orderId;
        return this;
    }

    public Boolean getCancelOnDisconnect()
    {
        return cancelOnDisconnect;
    }

    public RequestOrderStatus setCancelOnDisconnect(Boolean cancelOnDisconnect)
    {
        this.cancelOnDisconnect = cancelOnDisconnect;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges from the stream, so an orderId already set survives when the stream carries no
        // tag 1.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    public Schema<RequestOrderStatus> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public RequestOrderStatus newMessage()
    {
        return new RequestOrderStatus();
    }

    public Class<RequestOrderStatus> typeClass()
    {
        return RequestOrderStatus.class;
    }

    public String messageName()
    {
        return RequestOrderStatus.class.getSimpleName();
    }

    public String messageFullName()
    {
        return RequestOrderStatus.class.getName();
    }

    public boolean isInitialized(RequestOrderStatus message)
    {
        return
            message.orderId != null;
    }

    public void mergeFrom(Input input, RequestOrderStatus message) throws IOException
    {
        // Loops until readFieldNumber returns 0; if a tag appears twice, its last value is kept.
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    message.orderId = input.readBytes();
                    break;
                case 2:
                    message.cancelOnDisconnect = input.readBool();
                    break;
                default:
                    // Any tag other than 1 or 2 goes to the input's unknown-field handling rather
                    // than to a field.
                    input.handleUnknownField(number, this);
                    break;
            }
        }
    }

    public void writeTo(Output output, RequestOrderStatus message) throws IOException
    {
        if(message.orderId == null)
            throw new UninitializedMessageException(message);
        output.writeBytes(1, message.orderId, false);

        if(message.cancelOnDisconnect != null && message.cancelOnDisconnect != RequestOrderStatus.DEFAULT_CANCEL_ON_DISCONNECT)
            output.writeBool(2, message.cancelOnDisconnect, false);
    }

    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "orderId";
            case 2: return "cancelOnDisconnect";
            default: return null;
        }
    }

    public int getFieldNumber(String name)
    {
        // An unknown name yields 0, the number mergeFrom treats as the end of the message.
        final Integer number = __fieldMap.get(name);
        return number == null ? 0 : number.intValue();
    }

    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("orderId", 1);
        __fieldMap.put("cancelOnDisconnect", 2);
    }
}
