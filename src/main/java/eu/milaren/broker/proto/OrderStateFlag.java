/*
 * Holds a repeated list of order state flags and serializes it with protostuff, with the class
 * acting as message and schema at once. mergeFrom appends each field-1 enum to the list. In a
 * finally block it then swaps the list for an unmodifiable view, or for an empty list when nothing
 * was read. writeTo emits one field-1 entry per non-null flag. Java serialization routes through
 * the same pair via GraphIOUtil's delimited format, and DEFAULT_INSTANCE serves as the shared
 * schema.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Order state flag
 */
public final class OrderStateFlag implements Externalizable, Message<OrderStateFlag>, Schema<OrderStateFlag>
{

    public static Schema<OrderStateFlag> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static OrderStateFlag getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final OrderStateFlag DEFAULT_INSTANCE = new OrderStateFlag();

    
    /**
     * Null until the first addStateFlags or read; after mergeFrom it is never null but is replaced
     * by an unmodifiable view, so it can no longer be appended to.
     */
    private List<StateFlag> stateFlags;

    public OrderStateFlag()
    {
        
    }

    @Override
    public String toString()
    {
        return "OrderStateFlag{" + "stateFlags=" + stateFlags + '}';
    }
    
    // getters and setters

    // stateFlags

    public List<StateFlag> getStateFlagsList()
    {
        return stateFlags;
    }

    /**
     * Stores the caller's list as is, so later changes to that list show through this message.
     */
    public OrderStateFlag setStateFlagsList(List<StateFlag> stateFlags)
    {
        this.stateFlags = stateFlags;
        return this;
    }

    public StateFlag getStateFlags(int index)
    {
        // With no list, any index yields null instead of an exception; with a list, an
        // out-of-range index throws from List.get.
        return stateFlags == null ? null : stateFlags.get(index);
    }

    public int getStateFlagsCount()
    {
        return stateFlags == null ? 0 : stateFlags.size();
    }

    public OrderStateFlag addStateFlags(StateFlag stateFlags)
    {
        // Creates the list lazily so an untouched message keeps stateFlags null.
        if(this.stateFlags == null)
            this.stateFlags = new ArrayList<StateFlag>();
        this.stateFlags.add(stateFlags);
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

    public Schema<OrderStateFlag> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public OrderStateFlag newMessage()
    {
        return new OrderStateFlag();
    }

    public Class<OrderStateFlag> typeClass()
    {
        return OrderStateFlag.class;
    }

    public String messageName()
    {
        return OrderStateFlag.class.getSimpleName();
    }

    public String messageFullName()
    {
        return OrderStateFlag.class.getName();
    }

    public boolean isInitialized(OrderStateFlag message)
    {
        return true;
    }

    public void mergeFrom(Input input, OrderStateFlag message) throws IOException
    {
        try
        {
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    if(message.stateFlags == null)
                        message.stateFlags = new ArrayList<StateFlag>();
                    // valueOf gives null for any number but 1, and that null is still appended, so
                    // reading numbers 1 then 2 leaves [MANUAL_CANCEL, null].
                    message.stateFlags.add(StateFlag.valueOf(input.readEnum()));
                    break;
                default:
                    input.handleUnknownField(number, this);
            }   
        }
        }
        finally
        {
            // Runs even when reading fails part way, so after any merge the list is wrapped and
            // never left null or modifiable.
            if(message.stateFlags != null)
                message.stateFlags = Collections.unmodifiableList(message.stateFlags);
            else
                message.stateFlags = Collections.<StateFlag>emptyList();
        }
    }

    
    public void writeTo(Output output, OrderStateFlag message) throws IOException
    {
        if(message.stateFlags != null)
        {
            for(StateFlag stateFlags : message.stateFlags)
            {
                // Null entries are skipped, so the list [MANUAL_CANCEL, null] from above writes
                // back as a single entry; the true flag marks field 1 as repeated.
                if(stateFlags != null)
                    output.writeEnum(1, stateFlags.number, true);
            }
        }
    }

    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "stateFlags";
            default: return null;
        }
    }

    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        return number == null ? 0 : number.intValue();
    }
    
    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("stateFlags", 1);
    }
    
    public enum StateFlag implements EnumLite<StateFlag>
    {
        MANUAL_CANCEL(1);
        
        public final int number;
        
        private StateFlag (int number)
        {
            this.number = number;
        }
        

        public int getNumber()
        {
            return number;
        }
        
        public static StateFlag valueOf(int number)
        {
            switch(number)
            {
                case 1: return MANUAL_CANCEL;
                default: return null;
            }
        }
    }
    
}
