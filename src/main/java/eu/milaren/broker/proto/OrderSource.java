/*
 * Carries one optional enum saying where an order came from, and serializes it through protostuff,
 * with the class serving as both message and its own schema. mergeFrom reads fields until number
 * 0, and writeTo emits field 1 only when a type is set. Java serialization wraps both in
 * GraphIOUtil's length-delimited form. The shared DEFAULT_INSTANCE is handed out as the schema,
 * since the schema methods only touch the message passed in.
 */
package eu.milaren.broker.proto;

import io.protostuff.EnumLite;
import io.protostuff.GraphIOUtil;
import io.protostuff.Input;
import io.protostuff.Message;
import io.protostuff.Output;
import io.protostuff.Schema;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class OrderSource implements Externalizable, Message<OrderSource>, Schema<OrderSource>
{

    public static Schema<OrderSource> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static OrderSource getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Returned by getSchema, getDefaultInstance and cachedSchema; used as a schema it keeps no
     * state of its own, so one instance serves all calls.
     */
    static final OrderSource DEFAULT_INSTANCE = new OrderSource();

    
    private Type type;

    public OrderSource()
    {
        
    }

    @Override
    public String toString()
    {
        return "OrderSource{" + "type=" + type + '}';
    }

    // getters and setters

    // type

    public Type getType()
    {
        // An unset type, or one cleared by an unknown wire number, reads as OTHER here, while
        // toString and writeTo still see the raw null.
        return type == null ? Type.OTHER : type;
    }

    public OrderSource setType(Type type)
    {
        this.type = type;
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

    public Schema<OrderSource> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public OrderSource newMessage()
    {
        return new OrderSource();
    }

    public Class<OrderSource> typeClass()
    {
        return OrderSource.class;
    }

    public String messageName()
    {
        return OrderSource.class.getSimpleName();
    }

    public String messageFullName()
    {
        return OrderSource.class.getName();
    }

    public boolean isInitialized(OrderSource message)
    {
        return true;
    }

    public void mergeFrom(Input input, OrderSource message) throws IOException
    {
        // Number 0 ends the message and the loop; any other unknown number goes to
        // handleUnknownField so the fields after it still parse.
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    // A number outside 1 to 9, for example 12, makes valueOf return null, so
                    // getType then reports OTHER.
                    message.type = Type.valueOf(input.readEnum());
                    break;
                default:
                    input.handleUnknownField(number, this);
            }   
        }
    }

    
    public void writeTo(Output output, OrderSource message) throws IOException
    {
        if(message.type != null)
             output.writeEnum(1, message.type.number, false);
    }

    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "type";
            default: return null;
        }
    }

    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        // Unknown names map to 0, the number mergeFrom treats as end of message, so it can never
        // be mistaken for a real field.
        return number == null ? 0 : number.intValue();
    }
    
    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("type", 1);
    }
    
    /**
     * The numbers here must match the cases in valueOf, which decodes them on read, and the number
     * field, which writeTo emits.
     */
    public enum Type implements EnumLite<Type>
    {
        OTHER(1),
        ATP(2),
        FIX(3),
        ROBOTS(4),
        COUNTER(5),
        EXCEL(6),
        WEB(7),
        MOBILE(8),
        HTTP(9);
        
        public final int number;
        
        private Type (int number)
        {
            this.number = number;
        }
        
        public int getNumber()
        {
            return number;
        }
        
        public static Type valueOf(int number)
        {
            switch(number)
            {
                case 1: return OTHER;
                case 2: return ATP;
                case 3: return FIX;
                case 4: return ROBOTS;
                case 5: return COUNTER;
                case 6: return EXCEL;
                case 7: return WEB;
                case 8: return MOBILE;
                case 9: return HTTP;
                default: return null;
            }
        }
    }
    
}
