/*
 * Wire message for a decimal number that carries two encodings. The old one uses a signed 64-bit
 * unscaled value and a scale (fields 1 and 2), and the new one uses unscaled bytes of any length
 * and a scale (fields 3 and 4). Like ServerMessage, it is its own protostuff schema through the
 * shared DEFAULT_INSTANCE. The old fields start at shared zero objects and are left off on write
 * while they still hold those objects, whereas the new fields start null and are written only when
 * set. Conversions picks which pair to read by checking whether both new fields are null.
 */
package eu.milaren.commons.protobuf;

import io.protostuff.ByteString;
import io.protostuff.GraphIOUtil;
import io.protostuff.Input;
import io.protostuff.Message;
import io.protostuff.Output;
import io.protostuff.Schema;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class Decimal implements java.io.Externalizable, Message<Decimal>, Schema<Decimal>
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
     * Shared boxed zeros used as the starting value of the old fields; writeTo compares against
     * these exact objects.
     */
    static final Long DEFAULT_OLD_VALUE = new Long(0L);
    static final Integer DEFAULT_OLD_SCALE = new Integer(0);
    

    private Long oldValue = DEFAULT_OLD_VALUE;
    private Integer oldScale = DEFAULT_OLD_SCALE;
    /**
     * Null until set; Conversions.decimalFromProto takes both value and scale being null to mean
     * an old-encoded number.
     */
    private ByteString value;
    private Integer scale;

    

    // getters and setters

    // oldValue

    public Long getOldValue()
    {
        return oldValue;
    }


    public Decimal setOldValue(Long oldValue)
    {
        this.oldValue = oldValue;
        return this;
    }

    // oldScale

    public Integer getOldScale()
    {
        return oldScale;
    }


    public Decimal setOldScale(Integer oldScale)
    {
        this.oldScale = oldScale;
        return this;
    }

    // value

    public ByteString getValue()
    {
        return value;
    }


    public Decimal setValue(ByteString value)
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

    
    public String toString() {
        return "Decimal{" +"oldValue=" + oldValue +", oldScale=" + oldScale +", value=" + value +", scale=" + scale +'}';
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

    public Schema<Decimal> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    // schema methods

    public Decimal newMessage()
    {
        return new Decimal();
    }

    public Class<Decimal> typeClass()
    {
        return Decimal.class;
    }

    public String messageName()
    {
        return Decimal.class.getSimpleName();
    }

    public String messageFullName()
    {
        return Decimal.class.getName();
    }

    public boolean isInitialized(Decimal message)
    {
        // No field is required, so an empty Decimal is valid and decodes to old value 0 with scale
        // 0, i.e. zero.
        return 
            true;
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
                    // The sint reads use zigzag encoding, which keeps small negative values and
                    // scales short on the wire.
                    message.oldValue = input.readSInt64();
                    break;
                case 2:
                    message.oldScale = input.readSInt32();
                    break;
                case 3:
                    // A later occurrence of field 3 replaces the bytes instead of merging with
                    // them.
                    message.value = input.readBytes();
                    break;
                case 4:
                    message.scale = input.readSInt32();
                    break;
                default:
                    input.handleUnknownField(number, this);
            }   
        }
    }


    public void writeTo(Output output, Decimal message) throws IOException
    {
        // The comparison is by reference, so the field is skipped only while it holds
        // DEFAULT_OLD_VALUE itself; OldDecimalConversions leaves it at that object for a zero
        // value.
        if(message.oldValue != null && message.oldValue != DEFAULT_OLD_VALUE)
            output.writeSInt64(1, message.oldValue, false);

        if(message.oldScale != null && message.oldScale != DEFAULT_OLD_SCALE)
            output.writeSInt32(2, message.oldScale, false);

        if(message.value != null)
             output.writeBytes(3, message.value, false);


        if(message.scale != null)
            output.writeSInt32(4, message.scale, false);

    }

    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "oldValue";
            case 2: return "oldScale";
            case 3: return "value";
            case 4: return "scale";
            default: return null;
        }
    }

    public int getFieldNumber(String name)
    {
        // Unknown names give 0, the same number that mergeFrom treats as end of input.
        final Integer number = __fieldMap.get(name);
        return number == null ? 0 : number.intValue();
    }

    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("oldValue", 1);
        __fieldMap.put("oldScale", 2);
        __fieldMap.put("value", 3);
        __fieldMap.put("scale", 4);
    }
    
}
