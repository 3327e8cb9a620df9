/*
 * Holds one message from the broker server: a required timestamp plus up to five optional nested
 * payloads, and it serves as its own protostuff schema. The shared DEFAULT_INSTANCE is returned by
 * getSchema, getDefaultInstance and cachedSchema, so one object drives mergeFrom and writeTo for
 * every instance. Decoding loops over field numbers from the Input and merges each payload into
 * the target. Encoding refuses a message without a timestamp and writes only the payloads that are
 * non-null. Java serialization goes through the same schema via GraphIOUtil delimited streams, so
 * both paths share one wire format.
 */
package eu.milaren.broker.proto;

import io.protostuff.GraphIOUtil;
import io.protostuff.Input;
import io.protostuff.Message;
import io.protostuff.Output;
import io.protostuff.Schema;
import io.protostuff.UninitializedMessageException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class ServerMessage implements java.io.Externalizable, Message<ServerMessage>, Schema<ServerMessage>
{


    public static Schema<ServerMessage> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static ServerMessage getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Used both as the schema and as an empty message, so calling setters on it would change the
     * object every caller shares.
     */
    static final ServerMessage DEFAULT_INSTANCE = new ServerMessage();

    

    /**
     * Field 1, and the only field that isInitialized and writeTo require; every other field may
     * stay null.
     */
    private Long timestamp;
    private Heartbeat heartbeat;
    private OrderUpdate orderUpdate;
    private ModificationReject modificationReject;
    private OrderRemoved orderRemoved;
    private ConnectionStatusUpdate connectionStatusUpdate;

    /**
     * Public no-argument constructor needed by Externalizable and by newMessage; it leaves every
     * field null, so the result fails isInitialized until a timestamp is set.
     */
    public ServerMessage()
    {
        
    }

    public ServerMessage(
        Long timestamp
    )
    {
        this.timestamp = timestamp;
    }

    // getters and setters

    // timestamp

    public Long getTimestamp()
    {
        return timestamp;
    }


    /**
     * Setters return this so calls can be chained, e.g. new
     * ServerMessage().setTimestamp(t).setHeartbeat(h).
     */
    public ServerMessage setTimestamp(Long timestamp)
    {
        this.timestamp = timestamp;
        return this;
    }

    // heartbeat

    public Heartbeat getHeartbeat()
    {
        return heartbeat;
    }


    public ServerMessage setHeartbeat(Heartbeat heartbeat)
    {
        this.heartbeat = heartbeat;
        return this;
    }

    // orderUpdate

    public OrderUpdate getOrderUpdate()
    {
        return orderUpdate;
    }


    public ServerMessage setOrderUpdate(OrderUpdate orderUpdate)
    {
        this.orderUpdate = orderUpdate;
        return this;
    }

    // modificationReject

    public ModificationReject getModificationReject()
    {
        return modificationReject;
    }


    public ServerMessage setModificationReject(ModificationReject modificationReject)
    {
        this.modificationReject = modificationReject;
        return this;
    }

    // orderRemoved

    public OrderRemoved getOrderRemoved()
    {
        return orderRemoved;
    }


    public ServerMessage setOrderRemoved(OrderRemoved orderRemoved)
    {
        this.orderRemoved = orderRemoved;
        return this;
    }

    // connectionStatusUpdate

    public ConnectionStatusUpdate getConnectionStatusUpdate()
    {
        return connectionStatusUpdate;
    }


    public ServerMessage setConnectionStatusUpdate(ConnectionStatusUpdate connectionStatusUpdate)
    {
        this.connectionStatusUpdate = connectionStatusUpdate;
        return this;
    }

    
    public String toString() {
        return "ServerMessage{" +"timestamp=" + timestamp +", heartbeat=" + heartbeat +", orderUpdate=" + orderUpdate +", modificationReject=" + modificationReject +", orderRemoved=" + orderRemoved +", connectionStatusUpdate=" + connectionStatusUpdate +'}';
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads a length-delimited protostuff stream and merges it into this instance, using this
        // instance as the schema.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Goes through writeTo, so a message without a timestamp throws here too.
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    public Schema<ServerMessage> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    // schema methods

    public ServerMessage newMessage()
    {
        return new ServerMessage();
    }

    public Class<ServerMessage> typeClass()
    {
        return ServerMessage.class;
    }

    public String messageName()
    {
        return ServerMessage.class.getSimpleName();
    }

    public String messageFullName()
    {
        return ServerMessage.class.getName();
    }

    public boolean isInitialized(ServerMessage message)
    {
        return 
            message.timestamp != null;
    }

    public void mergeFrom(Input input, ServerMessage message) throws IOException
    {
        // readFieldNumber returning 0 marks the end of input and ends the loop; any other number
        // is dispatched, and after each case the loop reads the next number.
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    // Read as an unsigned 64-bit value into a signed Long, so values above
                    // Long.MAX_VALUE come back negative.
                    message.timestamp = input.readUInt64();
                    break;
                case 2:
                    // mergeObject merges into the payload already set on the message, so a field
                    // seen twice is combined rather than replaced.
                    message.heartbeat = input.mergeObject(message.heartbeat, Heartbeat.getSchema());
                    break;

                case 3:
                    message.orderUpdate = input.mergeObject(message.orderUpdate, OrderUpdate.getSchema());
                    break;

                case 4:
                    message.modificationReject = input.mergeObject(message.modificationReject, ModificationReject.getSchema());
                    break;

                case 5:
                    message.orderRemoved = input.mergeObject(message.orderRemoved, OrderRemoved.getSchema());
                    break;

                case 7:
                    message.connectionStatusUpdate = input.mergeObject(message.connectionStatusUpdate, ConnectionStatusUpdate.getSchema());
                    break;
                default:
                    // Numbers without a case, such as 6, are handed to the Input's
                    // handleUnknownField instead of being stored.
                    input.handleUnknownField(number, this);
            }   
        }
    }


    public void writeTo(Output output, ServerMessage message) throws IOException
    {
        // Applies the same rule as isInitialized before anything is written, so an incomplete
        // message fails before this method emits any field.
        if(message.timestamp == null)
            throw new UninitializedMessageException(message);
        // The false argument marks the field as not repeated; the payloads below follow in
        // field-number order 2, 3, 4, 5, 7.
        output.writeUInt64(1, message.timestamp, false);

        if(message.heartbeat != null)
             output.writeObject(2, message.heartbeat, Heartbeat.getSchema(), false);


        if(message.orderUpdate != null)
             output.writeObject(3, message.orderUpdate, OrderUpdate.getSchema(), false);


        if(message.modificationReject != null)
             output.writeObject(4, message.modificationReject, ModificationReject.getSchema(), false);


        if(message.orderRemoved != null)
             output.writeObject(5, message.orderRemoved, OrderRemoved.getSchema(), false);


        if(message.connectionStatusUpdate != null)
             output.writeObject(7, message.connectionStatusUpdate, ConnectionStatusUpdate.getSchema(), false);

    }

    /**
     * Maps field numbers to names for the protostuff runtime and returns null for numbers that
     * have no field.
     */
    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "timestamp";
            case 2: return "heartbeat";
            case 3: return "orderUpdate";
            case 4: return "modificationReject";
            case 5: return "orderRemoved";
            case 7: return "connectionStatusUpdate";
            default: return null;
        }
    }

    public int getFieldNumber(String name)
    {
        // Unknown names yield 0, which is also the end-of-input number in mergeFrom, so 0 never
        // names a real field.
        final Integer number = __fieldMap.get(name);
        return number == null ? 0 : number.intValue();
    }

    /**
     * Filled once in the static block below and only read afterwards; its names and numbers must
     * match getFieldName.
     */
    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("timestamp", 1);
        __fieldMap.put("heartbeat", 2);
        __fieldMap.put("orderUpdate", 3);
        __fieldMap.put("modificationReject", 4);
        __fieldMap.put("orderRemoved", 5);
        __fieldMap.put("connectionStatusUpdate", 7);
    }
    
}
