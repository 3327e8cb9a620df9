/*
 * Holds one required uint64 timestamp at field number 1 and encodes it with protostuff, the class
 * serving as its own schema through the shared DEFAULT_INSTANCE. isInitialized reports false while
 * timestamp is null, and writeTo refuses such a message by throwing UninitializedMessageException,
 * so a timestamp must be set before writing. mergeFrom fills timestamp from field 1 and passes
 * other numbers to the input.
 */
package eu.milaren.orderdb.proto.client;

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

public final class Heartbeat implements Externalizable, Message<Heartbeat>, Schema<Heartbeat>
{

    public static Schema<Heartbeat> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static Heartbeat getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared as the schema. Its timestamp is null, so this instance cannot itself be written.
     */
    static final Heartbeat DEFAULT_INSTANCE = new Heartbeat();
    

    /**
     * Null until set, by the constructor, the setter or mergeFrom.
     */
    private java.lang.Long timestamp;

    public Heartbeat()
    {
        
    }

    /**
     * Sets the required field up front, so the instance can be written at once.
     */
    public Heartbeat(java.lang.Long timestamp)
    {
        this.timestamp = timestamp;
    }

    // getters and setters

    // timestamp

    public java.lang.Long getTimestamp()
    {
        return timestamp;
    }

    public Heartbeat setTimestamp(java.lang.Long timestamp)
    {
        this.timestamp = timestamp;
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
    public Schema<Heartbeat> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    @Override
    public Heartbeat newMessage()
    {
        return new Heartbeat();
    }

    @Override
    public Class<Heartbeat> typeClass()
    {
        return Heartbeat.class;
    }

    @Override
    public String messageName()
    {
        return Heartbeat.class.getSimpleName();
    }

    @Override
    public String messageFullName()
    {
        return Heartbeat.class.getName();
    }

    @Override
    public boolean isInitialized(Heartbeat message)
    {
        // True only once timestamp is set.
        return message.timestamp != null;
    }

    @Override
    public void mergeFrom(Input input, Heartbeat message) throws IOException
    {
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    // The uint64 value is kept as its raw 64 bits in a Long, so values above
                    // Long.MAX_VALUE show up as negative numbers.
                    message.timestamp = input.readUInt64();
                    break;

                default:
                    input.handleUnknownField(number, this);
            }   
        }
    }


    @Override
    public void writeTo(Output output, Heartbeat message) throws IOException
    {
        // The check comes before any output, so a failed write emits nothing for this message.
        if(message.timestamp == null)
            throw new UninitializedMessageException(message);
        // In protobuf format, timestamp 1 becomes tag byte 8 ((1 << 3) | 0) followed by byte 1.
        output.writeUInt64(1, message.timestamp, false);
    }

    @Override
    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "timestamp";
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
        __fieldMap.put("timestamp", 1);
    }

    @Override
    public String toString() {
        return "Heartbeat{" +
                "timestamp=" + timestamp +
                '}';
    }
}
