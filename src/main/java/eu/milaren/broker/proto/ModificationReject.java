/*
 * Carries three byte-string ids, an EventTimestamp and an ErrorInfo reason, and all five are
 * required. The class is its own protostuff schema. writeTo emits fields 1 to 3 as bytes and
 * fields 4 and 5 as nested messages through EventTimestamp.getSchema() and ErrorInfo.getSchema().
 * mergeFrom reads the fields back by number until it sees 0. Java serialization wraps both in
 * length-delimited GraphIOUtil calls, and a shared DEFAULT_INSTANCE stands in as the schema.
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

public final class ModificationReject implements Externalizable, Message<ModificationReject>, Schema<ModificationReject>
{

    public static Schema<ModificationReject> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static ModificationReject getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final ModificationReject DEFAULT_INSTANCE = new ModificationReject();

    private ByteString orderId;
    private ByteString newModificationId;
    private ByteString currentModificationId;
    private EventTimestamp time;
    private ErrorInfo reason;

    /**
     * Starts with all five fields null, so the instance fails isInitialized until each one is set.
     */
    public ModificationReject()
    {

    }

    /**
     * Sets all five fields at once, which gives an instance that passes isInitialized as long as
     * no argument is null.
     */
    public ModificationReject(
            ByteString orderId,
            ByteString newModificationId,
            ByteString currentModificationId,
            EventTimestamp time,
            ErrorInfo reason
    )
    {
        this.orderId = orderId;
        this.newModificationId = newModificationId;
        this.currentModificationId = currentModificationId;
        this.time = time;
        this.reason = reason;
    }

    // getters and setters

    // orderId

    public ByteString getOrderId()
    {
        return orderId;
    }


    public ModificationReject setOrderId(ByteString orderId)
    {
        this.orderId = orderId;
        return this;
    }

    // newModificationId

    public ByteString getNewModificationId()
    {
        return newModificationId;
    }


    public ModificationReject setNewModificationId(ByteString newModificationId)
    {
        this.newModificationId = newModificationId;
        return this;
    }

    // currentModificationId

    public ByteString getCurrentModificationId()
    {
        return currentModificationId;
    }


    public ModificationReject setCurrentModificationId(ByteString currentModificationId)
    {
        this.currentModificationId = currentModificationId;
        return this;
    }

    // time

    public EventTimestamp getTime()
    {
        return time;
    }


    public ModificationReject setTime(EventTimestamp time)
    {
        this.time = time;
        return this;
    }

    // reason

    public ErrorInfo getReason()
    {
        return reason;
    }


    public ModificationReject setReason(ErrorInfo reason)
    {
        this.reason = reason;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this object, so fields the stream does not carry keep their current values.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    public Schema<ModificationReject> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    // schema methods

    public ModificationReject newMessage()
    {
        return new ModificationReject();
    }

    public Class<ModificationReject> typeClass()
    {
        return ModificationReject.class;
    }

    public String messageName()
    {
        return ModificationReject.class.getSimpleName();
    }

    public String messageFullName()
    {
        return ModificationReject.class.getName();
    }

    /**
     * Every field is required, so a single null makes this false. This only checks that time and
     * reason are present, not what they contain.
     */
    public boolean isInitialized(ModificationReject message)
    {
        return
                message.orderId != null
                        &&
                        message.newModificationId != null
                        &&
                        message.currentModificationId != null
                        &&
                        message.time != null
                        &&
                        message.reason != null
                ;
    }

    public void mergeFrom(Input input, ModificationReject message) throws IOException
    {
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    // Each byte-string id replaces any earlier value outright, unlike the nested
                    // fields below.
                    message.orderId = input.readBytes();
                    break;
                case 2:
                    message.newModificationId = input.readBytes();
                    break;
                case 3:
                    message.currentModificationId = input.readBytes();
                    break;
                case 4:
                    // mergeObject merges into the existing EventTimestamp, or into a new one when
                    // time is null. A second field 4 therefore fills in parts of the timestamp
                    // rather than replacing it whole.
                    message.time = input.mergeObject(message.time, EventTimestamp.getSchema());
                    break;

                case 5:
                    // The ErrorInfo reason is merged the same way, using its own schema.
                    message.reason = input.mergeObject(message.reason, ErrorInfo.getSchema());
                    break;
                default:
                    // Numbers other than 1 to 5 are handed back to the input to skip or keep.
                    input.handleUnknownField(number, this);
            }
        }
    }


    public void writeTo(Output output, ModificationReject message) throws IOException
    {
        // Each field is checked just before it is written. If orderId is set but newModificationId
        // is null, field 1 has already reached the output when the exception is thrown.
        if(message.orderId == null)
            throw new UninitializedMessageException(message);
        output.writeBytes(1, message.orderId, false);

        if(message.newModificationId == null)
            throw new UninitializedMessageException(message);
        output.writeBytes(2, message.newModificationId, false);

        if(message.currentModificationId == null)
            throw new UninitializedMessageException(message);
        output.writeBytes(3, message.currentModificationId, false);

        if(message.time == null)
            throw new UninitializedMessageException(message);
        // writeObject runs EventTimestamp's own writeTo. That call throws in turn when the nested
        // time has no localTime, even though isInitialized here only checks that time is non-null.
        output.writeObject(4, message.time, EventTimestamp.getSchema(), false);


        if(message.reason == null)
            throw new UninitializedMessageException(message);
        output.writeObject(5, message.reason, ErrorInfo.getSchema(), false);
    }

    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "orderId";
            case 2: return "newModificationId";
            case 3: return "currentModificationId";
            case 4: return "time";
            case 5: return "reason";
            default: return null;
        }
    }

    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        // Unknown names give 0, which none of the five fields uses.
        return number == null ? 0 : number.intValue();
    }

    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("orderId", 1);
        __fieldMap.put("newModificationId", 2);
        __fieldMap.put("currentModificationId", 3);
        __fieldMap.put("time", 4);
        __fieldMap.put("reason", 5);
    }

    @Override
    public String toString() {
        // time prints through EventTimestamp's toString, so it appears nested as
        // EventTimestamp{localTime=..., counterpartyTime=...}, and unset fields print as null.
        return "ModificationReject{" +
                "orderId=" + orderId +
                ", newModificationId=" + newModificationId +
                ", currentModificationId=" + currentModificationId +
                ", time=" + time +
                ", reason=" + reason +
                '}';
    }
}
