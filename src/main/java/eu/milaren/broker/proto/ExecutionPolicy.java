/*
 * Carries a required Type, either ORDINARY or TWAP, plus an optional Decimal chunk size and an
 * optional 64-bit place interval. The class is its own protostuff schema. writeTo emits field 1 as
 * the constant's number, field 2 as a nested Decimal through that type's schema, and field 3 as a
 * uint64. mergeFrom reads them back by number until it sees 0. Java serialization routes through
 * the same two methods via length-delimited GraphIOUtil calls, and a shared DEFAULT_INSTANCE
 * serves as the schema.
 */
package eu.milaren.broker.proto;

import eu.milaren.commons.protobuf.Decimal;

import io.protostuff.EnumLite;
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

public final class ExecutionPolicy implements Externalizable, Message<ExecutionPolicy>, Schema<ExecutionPolicy>
{

    public static Schema<ExecutionPolicy> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static ExecutionPolicy getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final ExecutionPolicy DEFAULT_INSTANCE = new ExecutionPolicy();
    
    
    
    /**
     * The explicit number on each constant is what gets written, not its ordinal. Reordering the
     * constants changes nothing, but changing a number changes how existing data reads back.
     */
    public enum Type implements EnumLite<Type>
    {
        ORDINARY(1),
        TWAP(2);
        
        public final int number;
        
        private Type (int number)
        {
            this.number = number;
        }
        
        public int getNumber() { return number; }
        
        /**
         * Maps a written number back to its constant. Any other number, for example 3, returns
         * null rather than throwing.
         */
        public static Type valueOf(int number)
        {
            switch(number)
            {
                case 1: return ORDINARY;
                case 2: return TWAP;
                default: return null;
            }
        }
    }
    
    private Type type;
    private Decimal chunkSize;
    private Long placeInterval;

    public ExecutionPolicy()
    {
        
    }
    
    public ExecutionPolicy(
            Type type
    )
    {
        this.type = type;
    }

    // getters and setters

    // type

    public Type getType()
    {
        return type;
    }


    public ExecutionPolicy setType(Type type)
    {
        this.type = type;
        return this;
    }

    // chunkSize

    public Decimal getChunkSize()
    {
        return chunkSize;
    }

    public ExecutionPolicy setChunkSize(Decimal chunkSize)
    {
        this.chunkSize = chunkSize;
        return this;
    }

    // placeInterval

    public Long getPlaceInterval()
    {
        return placeInterval;
    }


    public ExecutionPolicy setPlaceInterval(Long placeInterval)
    {
        this.placeInterval = placeInterval;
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

    public Schema<ExecutionPolicy> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    // schema methods

    public ExecutionPolicy newMessage()
    {
        return new ExecutionPolicy();
    }

    public Class<ExecutionPolicy> typeClass()
    {
        return ExecutionPolicy.class;
    }

    public String messageName()
    {
        return ExecutionPolicy.class.getSimpleName();
    }

    public String messageFullName()
    {
        return ExecutionPolicy.class.getName();
    }

    public boolean isInitialized(ExecutionPolicy message)
    {
        return
                message.type != null
                ;
    }

    public void mergeFrom(Input input, ExecutionPolicy message) throws IOException
    {
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    // An unrecognised number makes valueOf return null, which clears type even if
                    // an earlier field 1 had set it. The message then fails isInitialized, and
                    // writeTo throws until type is set again.
                    message.type = Type.valueOf(input.readEnum());
                    break;
                case 2:
                    // mergeObject merges into the existing Decimal, or into a new one when
                    // chunkSize is null. A second field 2 therefore merges into the first instead
                    // of simply replacing it.
                    message.chunkSize = input.mergeObject(message.chunkSize, Decimal.getSchema());
                    break;

                case 3:
                    message.placeInterval = input.readUInt64();
                    break;
                default:
                    // Numbers other than 1 to 3 are handed back to the input to skip or keep.
                    input.handleUnknownField(number, this);
            }
        }
    }


    public void writeTo(Output output, ExecutionPolicy message) throws IOException
    {
        // The type check comes before anything is written, so a message without a type produces no
        // output at all.
        if(message.type == null)
            throw new UninitializedMessageException(message);
        // Writes the constant's own number, e.g. 2 for TWAP, which valueOf later turns back into
        // TWAP.
        output.writeEnum(1, message.type.number, false);

        // chunkSize and placeInterval are optional and are simply omitted when null.
        if(message.chunkSize != null)
            output.writeObject(2, message.chunkSize, Decimal.getSchema(), false);


        if(message.placeInterval != null)
            output.writeUInt64(3, message.placeInterval, false);
    }

    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "type";
            case 2: return "chunkSize";
            case 3: return "placeInterval";
            default: return null;
        }
    }

    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        // Unknown names give 0, a number none of the three fields uses.
        return number == null ? 0 : number.intValue();
    }

    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("type", 1);
        __fieldMap.put("chunkSize", 2);
        __fieldMap.put("placeInterval", 3);
    }

    @Override
    public String toString() {
        return "ExecutionPolicy{" +
                "type=" + type +
                ", chunkSize=" + chunkSize +
                ", placeInterval=" + placeInterval +
                '}';
    }
}
