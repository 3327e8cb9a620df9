/*
 * Describes an order's lifecycle state plus an optional rejection detail, and serializes both with
 * protostuff, with the class acting as message and its own schema. The state type is required:
 * isInitialized checks it, and writeTo throws UninitializedMessageException without it. The
 * ErrorInfo reason is written as a nested message only when present. mergeFrom walks fields until
 * number 0, and Java serialization wraps both directions in GraphIOUtil's length-delimited form.
 */
package eu.milaren.broker.proto;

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

public final class OrderStatus implements Externalizable, Message<OrderStatus>, Schema<OrderStatus>
{

    public static Schema<OrderStatus> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static OrderStatus getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final OrderStatus DEFAULT_INSTANCE = new OrderStatus();

    
    private Type type;
    /**
     * Optional nested ErrorInfo, encoded with that type's own schema as field 2.
     */
    private ErrorInfo rejectReason;

    public OrderStatus()
    {
        
    }

    /**
     * Sets the one field writeTo requires, so the result can be written at once.
     */
    public OrderStatus(
        Type type)
    {
        this.type = type;
    }

    @Override
    public String toString()
    {
        return "OrderStatus{" + "type=" + type + ", rejectReason=" + rejectReason + '}';
    }

    
    // getters and setters

    // type

    public Type getType()
    {
        return type;
    }

    public OrderStatus setType(Type type)
    {
        this.type = type;
        return this;
    }

    // rejectReason

    public ErrorInfo getRejectReason()
    {
        return rejectReason;
    }

    public OrderStatus setRejectReason(ErrorInfo rejectReason)
    {
        this.rejectReason = rejectReason;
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

    public Schema<OrderStatus> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public OrderStatus newMessage()
    {
        return new OrderStatus();
    }

    public Class<OrderStatus> typeClass()
    {
        return OrderStatus.class;
    }

    public String messageName()
    {
        return OrderStatus.class.getSimpleName();
    }

    public String messageFullName()
    {
        return OrderStatus.class.getName();
    }

    public boolean isInitialized(OrderStatus message)
    {
        // Only type is required; a message with just rejectReason set is still incomplete.
        return message.type != null;
    }

    public void mergeFrom(Input input, OrderStatus message) throws IOException
    {
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    // An unknown wire number, for example 9, makes valueOf return null and clears
                    // any type already set, after which writeTo on this message throws.
                    message.type = Type.valueOf(input.readEnum());
                    break;

                case 2:
                    // The current rejectReason is passed in so the library can merge further
                    // field-2 data into it rather than start over.
                    message.rejectReason = input.mergeObject(message.rejectReason, ErrorInfo.getSchema());
                    break;

                default:
                    input.handleUnknownField(number, this);
            }   
        }
    }

    
    public void writeTo(Output output, OrderStatus message) throws IOException
    {
        // Checked before anything is written, so a missing type fails the whole write without
        // emitting any field.
        if(message.type == null)
            throw new UninitializedMessageException(message);
        output.writeEnum(1, message.type.number, false);

        // The false flag marks a singular field; rejectReason is simply left out when null.
        if(message.rejectReason != null)
             output.writeObject(2, message.rejectReason, ErrorInfo.getSchema(), false);
    }

    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "type";
            case 2: return "rejectReason";
            default: return null;
        }
    }

    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        // Names not in __fieldMap give 0, the number that ends a message in mergeFrom.
        return number == null ? 0 : number.intValue();
    }
    
    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("type", 1);
        __fieldMap.put("rejectReason", 2);
    }
    
    /**
     * Wire numbers run 1 to 8 and must match valueOf; 0 and anything above 8 decode to null.
     */
    public enum Type implements EnumLite<Type>
    {
        CREATED(1),
        ACCEPTED(2),
        PLACING(3),
        WORKING(4),
        FILLED(5),
        CANCELLED(6),
        REJECTED(7),
        PENDING(8);
        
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
                case 1: return CREATED;
                case 2: return ACCEPTED;
                case 3: return PLACING;
                case 4: return WORKING;
                case 5: return FILLED;
                case 6: return CANCELLED;
                case 7: return REJECTED;
                case 8: return PENDING;
                default: return null;
            }
        }
    }
    
}
