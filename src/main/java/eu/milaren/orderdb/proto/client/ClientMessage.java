/*
 * Holds one client request envelope and encodes it with protostuff, the class serving as its own
 * schema through the shared DEFAULT_INSTANCE. mergeFrom and writeTo work only on the message
 * passed to them, never on the instance they are called on, so that one instance can be the schema
 * for every ClientMessage. A request id and four nested requests are all optional, with null
 * meaning absent. They are written and read under field numbers 2 to 6, and each nested object
 * goes through its own type's static getSchema.
 */
package eu.milaren.orderdb.proto.client;

import io.protostuff.GraphIOUtil;
import io.protostuff.Input;
import io.protostuff.Message;
import io.protostuff.Output;
import io.protostuff.Schema;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class ClientMessage implements Externalizable, Message<ClientMessage>, Schema<ClientMessage>
{

    public static Schema<ClientMessage> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static ClientMessage getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Returned by getSchema, cachedSchema and getDefaultInstance alike. Its fields stay null, so
     * it also stands for the empty message, and setting a field on it would change the default
     * every caller sees.
     */
    static final ClientMessage DEFAULT_INSTANCE = new ClientMessage();
    

    /**
     * No field uses number 1, so an incoming field 1 falls to handleUnknownField in mergeFrom.
     */
    private OrderStatusRequest orderStatusRequest;
    /**
     * Boxed so that an unset id (null) differs from 0. It is written as protobuf uint32, so a
     * negative int travels as its unsigned bit pattern: -1 reads back here as -1, but other
     * protobuf readers see it as 4294967295.
     */
    private java.lang.Integer requestId;
    private SubscriptionRequest subscriptionRequest;
    private ArchiveRequest archiveRequest;
    private DependentOrderSubscriptionRequest dependentOrderSubscriptionRequest;

    public ClientMessage()
    {
        
    }

    // getters and setters

    // orderStatusRequest

    public OrderStatusRequest getOrderStatusRequest()
    {
        return orderStatusRequest;
    }

    public ClientMessage setOrderStatusRequest(OrderStatusRequest orderStatusRequest)
    {
        this.orderStatusRequest = orderStatusRequest;
        return this;
    }

    // requestId

    public java.lang.Integer getRequestId()
    {
        return requestId;
    }

    public ClientMessage setRequestId(java.lang.Integer requestId)
    {
        this.requestId = requestId;
        return this;
    }

    // subscriptionRequest

    public SubscriptionRequest getSubscriptionRequest()
    {
        return subscriptionRequest;
    }

    public ClientMessage setSubscriptionRequest(SubscriptionRequest subscriptionRequest)
    {
        this.subscriptionRequest = subscriptionRequest;
        return this;
    }

    // archiveRequest

    public ArchiveRequest getArchiveRequest()
    {
        return archiveRequest;
    }

    public ClientMessage setArchiveRequest(ArchiveRequest archiveRequest)
    {
        this.archiveRequest = archiveRequest;
        return this;
    }

    // dependentOrderSubscriptionRequest

    public DependentOrderSubscriptionRequest getDependentOrderSubscriptionRequest()
    {
        return dependentOrderSubscriptionRequest;
    }

    public ClientMessage setDependentOrderSubscriptionRequest(DependentOrderSubscriptionRequest dependentOrderSubscriptionRequest)
    {
        this.dependentOrderSubscriptionRequest = dependentOrderSubscriptionRequest;
        return this;
    }

    // java serialization

    @Override
    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads a length-delimited protostuff graph stream into this instance, using the class as
        // schema. Fields found in the stream overwrite or merge into the current values; nothing
        // is cleared first.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    @Override
    public Schema<ClientMessage> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    @Override
    public ClientMessage newMessage()
    {
        return new ClientMessage();
    }

    @Override
    public Class<ClientMessage> typeClass()
    {
        return ClientMessage.class;
    }

    @Override
    public String messageName()
    {
        return ClientMessage.class.getSimpleName();
    }

    @Override
    public String messageFullName()
    {
        return ClientMessage.class.getName();
    }

    @Override
    public boolean isInitialized(ClientMessage message)
    {
        // No field is required, so an instance with every field null is valid and writes no
        // fields.
        return true;
    }

    @Override
    public void mergeFrom(Input input, ClientMessage message) throws IOException
    {
        // readFieldNumber gives the next field number and 0 at the end of the message, so case 0
        // is the only way out of the loop.
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 2:
                    // The current value is passed in, so a second occurrence of field 2 merges
                    // into the same object instead of replacing it. When the current value is
                    // null, the schema makes a fresh one.
                    message.orderStatusRequest = input.mergeObject(message.orderStatusRequest, OrderStatusRequest.getSchema());
                    break;

                case 3:
                    // A scalar field: a later occurrence simply overwrites an earlier one.
                    message.requestId = input.readUInt32();
                    break;

                case 4:
                    message.subscriptionRequest = input.mergeObject(message.subscriptionRequest, SubscriptionRequest.getSchema());
                    break;

                case 5:
                    message.archiveRequest = input.mergeObject(message.archiveRequest, ArchiveRequest.getSchema());
                    break;

                case 6:
                    message.dependentOrderSubscriptionRequest = input.mergeObject(message.dependentOrderSubscriptionRequest, DependentOrderSubscriptionRequest.getSchema());
                    break;

                default:
                    // The input moves past unknown numbers, such as 1 or anything above 6, and
                    // reading continues.
                    input.handleUnknownField(number, this);
            }   
        }
    }


    @Override
    public void writeTo(Output output, ClientMessage message) throws IOException
    {
        // Null fields are skipped, so a decoded copy has null wherever the sender had null. The
        // final false marks the field as not repeated.
        if(message.orderStatusRequest != null)
             output.writeObject(2, message.orderStatusRequest, OrderStatusRequest.getSchema(), false);


        // In protobuf format, requestId 7 becomes tag byte 24 ((3 << 3) | 0, a varint) followed by
        // byte 7.
        if(message.requestId != null)
            output.writeUInt32(3, message.requestId, false);


        if(message.subscriptionRequest != null)
             output.writeObject(4, message.subscriptionRequest, SubscriptionRequest.getSchema(), false);


        if(message.archiveRequest != null)
             output.writeObject(5, message.archiveRequest, ArchiveRequest.getSchema(), false);


        if(message.dependentOrderSubscriptionRequest != null)
             output.writeObject(6, message.dependentOrderSubscriptionRequest, DependentOrderSubscriptionRequest.getSchema(), false);

    }

    @Override
    public String getFieldName(int number)
    {
        switch(number)
        {
            case 2: return "orderStatusRequest";
            case 3: return "requestId";
            case 4: return "subscriptionRequest";
            case 5: return "archiveRequest";
            case 6: return "dependentOrderSubscriptionRequest";
            default: return null;
        }
    }

    @Override
    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        // An unknown name gives 0, which is never a real field number here.
        return number == null ? 0 : number.intValue();
    }

    /**
     * Must list the same name and number pairs as getFieldName and the case labels in mergeFrom
     * and writeTo, or name-keyed formats and number-keyed formats will disagree.
     */
    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("orderStatusRequest", 2);
        __fieldMap.put("requestId", 3);
        __fieldMap.put("subscriptionRequest", 4);
        __fieldMap.put("archiveRequest", 5);
        __fieldMap.put("dependentOrderSubscriptionRequest", 6);
    }

    @Override
    public String toString() {
        return "ClientMessage{" +
                "orderStatusRequest=" + orderStatusRequest +
                ", requestId=" + requestId +
                ", subscriptionRequest=" + subscriptionRequest +
                ", archiveRequest=" + archiveRequest +
                ", dependentOrderSubscriptionRequest=" + dependentOrderSubscriptionRequest +
                '}';
    }
}
