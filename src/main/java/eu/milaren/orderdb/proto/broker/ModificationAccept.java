/*
 * Holds the four parts of an accepted order modification: an order id, new and current
 * modification ids as raw bytes, and an event timestamp. The class is both the message and its own
 * protostuff schema. writeTo emits fields 1 to 4 in order and rejects any null, while mergeFrom
 * reads numbered fields until the 0 end marker. Java serialization reuses both through
 * GraphIOUtil. The shared DEFAULT_INSTANCE answers every schema request, so the schema methods
 * work only on the message passed to them.
 */
package eu.milaren.orderdb.proto.broker;

import eu.milaren.broker.proto.EventTimestamp;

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

public final class ModificationAccept implements Externalizable, Message<ModificationAccept>, Schema<ModificationAccept>
{


    public static Schema<ModificationAccept> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static ModificationAccept getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared by every caller as the schema, so calling setters on it would change what
     * getDefaultInstance returns to everyone.
     */
    static final ModificationAccept DEFAULT_INSTANCE = new ModificationAccept();

    private ByteString orderId;
    private ByteString newModificationId;
    private ByteString currentModificationId;
    private EventTimestamp timestamp;

    /**
     * Externalizable needs this public no-argument constructor, and newMessage uses it too; all
     * four fields start null, so the message fails isInitialized until each one is set.
     */
    public ModificationAccept()
    {
        
    }

    public ModificationAccept(
        ByteString orderId,
        ByteString newModificationId,
        ByteString currentModificationId,
        EventTimestamp timestamp
    )
    {
        this.orderId = orderId;
        this.newModificationId = newModificationId;
        this.currentModificationId = currentModificationId;
        this.timestamp = timestamp;
    }
    
    public String toString() {
        return "ModificationAccept{" +
        "orderId=" + orderId +
        ", newModificationId=" + newModificationId +
        ", currentModificationId=" + currentModificationId +
        ", timestamp=" + timestamp +
        '}';
    }
    
    // orderId

    public ByteString getOrderId()
    {
        return orderId;
    }

    public ModificationAccept setOrderId(ByteString orderId)
    {
        this.orderId = orderId;
        return this;
    }

    // newModificationId

    public ByteString getNewModificationId()
    {
        return newModificationId;
    }

    public ModificationAccept setNewModificationId(ByteString newModificationId)
    {
        this.newModificationId = newModificationId;
        return this;
    }

    // currentModificationId

    public ByteString getCurrentModificationId()
    {
        return currentModificationId;
    }

    public ModificationAccept setCurrentModificationId(ByteString currentModificationId)
    {
        this.currentModificationId = currentModificationId;
        return this;
    }

    // timestamp

    public EventTimestamp getTimestamp()
    {
        return timestamp;
    }

    public ModificationAccept setTimestamp(EventTimestamp timestamp)
    {
        this.timestamp = timestamp;
        return this;
    }
    
    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads a length-delimited protostuff graph from the stream and merges it into this
        // instance, with this object as both target and schema.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }
    
    // message method

    public Schema<ModificationAccept> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }
    
    // schema methods

    public ModificationAccept newMessage()
    {
        return new ModificationAccept();
    }
    
    public Class<ModificationAccept> typeClass()
    {
        return ModificationAccept.class;
    }

    public String messageName()
    {
        return ModificationAccept.class.getSimpleName();
    }

    public String messageFullName()
    {
        return ModificationAccept.class.getName();
    }

    /**
     * All four fields are required, matching the null checks writeTo makes before writing each
     * one.
     */
    public boolean isInitialized(ModificationAccept message)
    {
        return message.orderId != null
            && message.newModificationId != null
            && message.currentModificationId != null
            && message.timestamp != null;
    }

    public void mergeFrom(Input input, ModificationAccept message) throws IOException
    {
        // readFieldNumber returns 0 once the message ends, and that is the only way out of this
        // loop.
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
                    message.newModificationId = input.readBytes();
                    break;
                case 3:
                    message.currentModificationId = input.readBytes();
                    break;
                case 4:
                    // mergeObject merges into the timestamp already held if there is one, or
                    // builds a new one through the EventTimestamp schema.
                    message.timestamp = input.mergeObject(message.timestamp, EventTimestamp.getSchema());
                    break;
                default:
                    // Numbers other than 1 to 4 are passed to handleUnknownField instead of being
                    // stored on the message.
                    input.handleUnknownField(number, this);
            }   
        }
    }


    public void writeTo(Output output, ModificationAccept message) throws IOException
    {
        // Each field is checked just before it is written, so a null later field throws after
        // earlier ones have reached the output; for example, a null currentModificationId throws
        // after fields 1 and 2 are written.
        if(message.orderId == null)
            throw new UninitializedMessageException(message);
        output.writeBytes(1, message.orderId, false);

        if(message.newModificationId == null)
            throw new UninitializedMessageException(message);
        output.writeBytes(2, message.newModificationId, false);

        if(message.currentModificationId == null)
            throw new UninitializedMessageException(message);
        output.writeBytes(3, message.currentModificationId, false);

        if(message.timestamp == null)
            throw new UninitializedMessageException(message);
        // The false flag marks each of these as a single, non-repeated field.
        output.writeObject(4, message.timestamp, EventTimestamp.getSchema(), false);
    }

    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "orderId";
            case 2: return "newModificationId";
            case 3: return "currentModificationId";
            case 4: return "timestamp";
            default: return null;
        }
    }

    /**
     * A name missing from __fieldMap gives 0, the same number mergeFrom treats as end of message.
     */
    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        return number == null ? 0 : number.intValue();
    }

    /**
     * Name-to-number table for getFieldNumber; it must stay in step with getFieldName and the case
     * labels in mergeFrom and writeTo.
     */
    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("orderId", 1);
        __fieldMap.put("newModificationId", 2);
        __fieldMap.put("currentModificationId", 3);
        __fieldMap.put("timestamp", 4);
    }
    
}
