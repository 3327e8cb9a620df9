/*
 * Message pairing a 64-bit value with a 32-bit scale, both required and both encoded as protobuf
 * signed zigzag varints. The class is also its own protostuff Schema. writeTo emits value as field
 * 1 and scale as field 2, mergeFrom reads them back, and the Externalizable methods reuse that
 * schema through GraphIOUtil.
 */
package eu.milaren.orderdb.proto.legacy;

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

public final class Decimal implements Externalizable, Message<Decimal>, Schema<Decimal>
{

    public static Schema<Decimal> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static Decimal getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final Decimal DEFAULT_INSTANCE = new Decimal();

            
    /**
     * Boxed types let null mean "unset"; isInitialized and writeTo rely on this to enforce that
     * both fields are present.
     */
    private Long value;
    private Integer scale;

    public Decimal()
    {
        
    }

    public Decimal(
            Long value,
            Integer scale
    )
    {
        this.value = value;
        this.scale = scale;
    }

    @Override
    public String toString() {
        return "Decimal{" +
                "value=" + value +
                ", scale=" + scale +
                '}';
    }

    // getters and setters

    // value

    public Long getValue()
    {
        return value;
    }


    public Decimal setValue(Long value)
    {
        this.value = value;
        return this;
    }

    // scale

    public Integer getScale()
    {
        return scale;
    }


    public Decimal setScale(Integer scale)
    {
        this.scale = scale;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges the length-delimited stream into this object, so fields absent from the stream
        // keep their current values.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    public Schema<Decimal> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public Decimal newMessage()
    {
        return new Decimal();
    }

    public Class<Decimal> typeClass()
    {
        return Decimal.class;
    }

    public String messageName() {
        return Decimal.class.getSimpleName();
    }

    public String messageFullName() {
        return Decimal.class.getName();
    }

    public boolean isInitialized(Decimal message)
    {
        return
            message.value != null &&
            message.scale != null;
    }

    public void mergeFrom(Input input, Decimal message) throws IOException
    {
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    // sint64 uses zigzag coding, so a small negative such as -1 (coded as 1) takes
                    // one byte instead of the ten that a plain int64 varint needs.
                    message.value = input.readSInt64();
                    break;
                case 2:
                    // Autoboxing wraps the returned int into the Integer field.
                    message.scale = input.readSInt32();
                    break;
                default:
                    input.handleUnknownField(number, this);
            }   
        }
    }


    public void writeTo(Output output, Decimal message) throws IOException
    {

        // value is written before scale is checked, so a null scale throws after field 1 has
        // already been output.
        if(message.value == null)
            throw new UninitializedMessageException(message);
        output.writeSInt64(1, message.value, false);

        if(message.scale == null)
            throw new UninitializedMessageException(message);
        // Uses the same zigzag coding for a 32-bit number; for example, a scale of -2 goes on the
        // wire as 3.
        output.writeSInt32(2, message.scale, false);
    }

    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "value";
            case 2: return "scale";
            default: return null;
        }
    }

    public int getFieldNumber(String name)
    {
        // Any name other than "value" or "scale" yields 0.
        final Integer number = __fieldMap.get(name);
        return number == null ? 0 : number.intValue();
    }

    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("value", 1);
        __fieldMap.put("scale", 2);
    }
    
}
