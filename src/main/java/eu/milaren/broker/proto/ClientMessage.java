/*
 * Carries a client message stamped with a required timestamp, plus optional heartbeat,
 * place-order, modify-order and order-status-request payloads, encoded with protostuff. The class
 * is its own protostuff Schema: getSchema and cachedSchema return the shared DEFAULT_INSTANCE, and
 * writeTo, mergeFrom and the field-name tables all use field numbers 1 to 5. Java serialization
 * goes through the same schema as a length-delimited stream. Each payload is a nested message
 * encoded with its own class's schema, and nothing here stops several payloads from being set at
 * once.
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
import java.util.HashMap;

public final class ClientMessage 
implements Externalizable, Message<ClientMessage>, Schema<ClientMessage>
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
     * Used only as the schema object by getSchema, getDefaultInstance and cachedSchema in the
     * shown code.
     */
    static final ClientMessage DEFAULT_INSTANCE = new ClientMessage();
    

    
    
    
    
    private Long timestamp;
    private Heartbeat heartbeat;
    private PlaceOrder placeOrder;
    private ModifyOrder modifyOrder;
    private RequestOrderStatus requestOrderStatus;
    
    /**
     * Externalizable deserialization needs this public no-argument constructor, and newMessage
     * uses it too. It leaves timestamp null, so the message is not initialized until a timestamp
     * is set.
     */
    public ClientMessage()
    {
        
    }
    
    // constructor
    
    public ClientMessage(Long timestamp)
    {
        this.timestamp = timestamp;
    }
    
    // getters and setters
    
    // timestamp

    @Override
    public String toString() {
        return "ClientMessage{" +
                "timestamp=" + timestamp +
                ", heartbeat=" + heartbeat +
                ", placeOrder=" + placeOrder +
                ", modifyOrder=" + modifyOrder +
                ", requestOrderStatus=" + requestOrderStatus +
                '}';
    }

    public Long getTimestamp()
    {
        return timestamp;
    }

    /**
     * Setters return this so calls can be chained, e.g. new
     * ClientMessage().setTimestamp(t).setHeartbeat(h).
     */
    public ClientMessage setTimestamp(Long timestamp)
    {
        this.timestamp = timestamp;
        return this;
    }

    // heartbeat

    public Heartbeat getHeartbeat()
    {
        return heartbeat;
    }

    public ClientMessage setHeartbeat(Heartbeat heartbeat)
    {
        this.heartbeat = heartbeat;
        return this;
    }

    // placeOrder

    public PlaceOrder getPlaceOrder()
    {
        return placeOrder;
    }

    public ClientMessage setPlaceOrder(PlaceOrder placeOrder)
    {
        this.placeOrder = placeOrder;
        return this;
    }

    // modifyOrder

    public ModifyOrder getModifyOrder()
    {
        return modifyOrder;
    }

    public ClientMessage setModifyOrder(ModifyOrder modifyOrder)
    {
        this.modifyOrder = modifyOrder;
        return this;
    }

    // requestOrderStatus

    public RequestOrderStatus getRequestOrderStatus()
    {
        return requestOrderStatus;
    }

    public ClientMessage setRequestOrderStatus(RequestOrderStatus requestOrderStatus)
    {
        this.requestOrderStatus = requestOrderStatus;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads a length-prefixed protostuff graph stream into this instance, merging over any
        // fields already set.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    public Schema<ClientMessage> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    // schema methods

    public ClientMessage newMessage()
    {
        return new ClientMessage();
    }

    public Class<ClientMessage> typeClass()
    {
        return ClientMessage.class;
    }

    public String messageName()
    {
        return ClientMessage.class.getSimpleName();
    }

    public String messageFullName()
    {
        return ClientMessage.class.getName();
    }

    public boolean isInitialized(ClientMessage message)
    {
        // Only timestamp is required. The payload fields may all be null and the message still
        // counts as initialized.
        return message.timestamp != null;
    }

    public void mergeFrom(Input input, ClientMessage message) throws IOException
    {
        // Reads tags until readFieldNumber returns 0, which marks the end of the message; 0 is
        // never a real field number.
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    // A repeated timestamp tag overwrites the previous value. The unsigned 64-bit
                    // wire value is stored in a signed long.
                    message.timestamp = input.readUInt64();
                    break;
                case 2:
                    // Passing the current value lets mergeObject merge into an existing Heartbeat
                    // instead of replacing it when the tag appears again.
                    message.heartbeat = input.mergeObject(message.heartbeat, Heartbeat.getSchema());
                    break;

                case 3:
                    message.placeOrder = input.mergeObject(message.placeOrder, PlaceOrder.getSchema());
                    break;

                case 4:
                    message.modifyOrder = input.mergeObject(message.modifyOrder, ModifyOrder.getSchema());
                    break;

                case 5:
                    message.requestOrderStatus = input.mergeObject(message.requestOrderStatus, RequestOrderStatus.getSchema());
                    break;

                default:
                    // Unrecognised field numbers go to the input's unknown-field handling, and the
                    // loop continues with the next tag.
                    input.handleUnknownField(number, this);
            }   
        }
    }


    public void writeTo(Output output, ClientMessage message) throws IOException
    {
        // Timestamp is checked first, so a message without one throws before any field is written.
        if(message.timestamp == null)
            throw new UninitializedMessageException(message);
        output.writeUInt64(1, message.timestamp, false);

        // Optional payloads are written only when set, each with its nested schema; false marks
        // them as non-repeated fields.
        if(message.heartbeat != null)
             output.writeObject(2, message.heartbeat, Heartbeat.getSchema(), false);


        if(message.placeOrder != null)
             output.writeObject(3, message.placeOrder, PlaceOrder.getSchema(), false);


        if(message.modifyOrder != null)
             output.writeObject(4, message.modifyOrder, ModifyOrder.getSchema(), false);


        if(message.requestOrderStatus != null)
             output.writeObject(5, message.requestOrderStatus, RequestOrderStatus.getSchema(), false);

    }

    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "timestamp";
            case 2: return "heartbeat";
            case 3: return "placeOrder";
            case 4: return "modifyOrder";
            case 5: return "requestOrderStatus";
            default: return null;
        }
    }

    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        // Returns 0 for unknown names, the same value mergeFrom treats as end of message.
        return number == null ? 0 : number.intValue();
    }

    /**
     * Name-to-number index mirroring getFieldName. Both must stay in step with the numbers used in
     * mergeFrom and writeTo.
     */
    private static final HashMap<String,Integer> __fieldMap = new HashMap<String,Integer>();
    static
    {
        __fieldMap.put("timestamp", 1);
        __fieldMap.put("heartbeat", 2);
        __fieldMap.put("placeOrder", 3);
        __fieldMap.put("modifyOrder", 4);
        __fieldMap.put("requestOrderStatus", 5);
    }
    
}
