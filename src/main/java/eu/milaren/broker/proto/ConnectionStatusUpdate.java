/*
 * Carries a connection status change: a required state from the nested Type enum plus an optional
 * text message, encoded with protostuff. The class is also its own Schema through
 * DEFAULT_INSTANCE. writeTo and mergeFrom use field 1 for the state's wire number and field 2 for
 * the text, and Java serialization goes through the same schema as a length-delimited stream. Type
 * converts between its constants and wire numbers 1 to 3.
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
import java.util.HashMap;

public final class ConnectionStatusUpdate 
implements Externalizable, Message<ConnectionStatusUpdate>, Schema<ConnectionStatusUpdate>
{

    public static Schema<ConnectionStatusUpdate> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static ConnectionStatusUpdate getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final ConnectionStatusUpdate DEFAULT_INSTANCE = new ConnectionStatusUpdate();
    


    /**
     * Wire numbers come from the constructor arguments, not from ordinal, so reordering constants
     * does not change the encoding. COUNTERPARTY_FAILED is 1 while its ordinal is 0.
     */
    public enum Type implements EnumLite<Type>
    {

        // states
        COUNTERPARTY_FAILED(1),
        MAINTENANCE(2),
        ONLINE(3);
        
        public final int number;
        private Type (int number)
        {
            this.number = number;
        }
        
        public int getNumber()
        {
            return number;
        }

        /**
         * Reverse lookup of getNumber. Any number outside 1 to 3 yields null rather than throwing,
         * e.g. valueOf(4) returns null.
         */
        public static Type valueOf(int number)
        {
            switch(number)
            {
                case 1: return COUNTERPARTY_FAILED;
                case 2: return MAINTENANCE;
                case 3: return ONLINE;
                default: return null;
            }
        }
    }

    
    
    private Type type;
    private String message;

    /**
     * Externalizable and newMessage need this no-argument constructor; type stays null until it is
     * set.
     */
    public ConnectionStatusUpdate()
    {
        
    }
    
    // constructor
    
    public ConnectionStatusUpdate(Type type)
    {
        this.type = type;
    }
    
    // getters and setters

    @Override
    public String toString()
    {

        final StringBuilder sb = new StringBuilder("ConnectionStatusUpdate{");

        sb.append("type=").append(type);

        sb.append(", message=").append(message);

        sb.append('}');
        return sb.toString();

    }

    // type

    public Type getType()
    {
        return type;
    }

    public ConnectionStatusUpdate setType(Type type)
    {
        this.type = type;
        return this;
    }

    // message

    public String getMessage()
    {
        return message;
    }

    public ConnectionStatusUpdate setMessage(String message)
    {
        this.message = message;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges a length-prefixed protostuff stream into this instance, keeping any fields the
        // stream omits.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    public Schema<ConnectionStatusUpdate> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    // schema methods

    public ConnectionStatusUpdate newMessage()
    {
        return new ConnectionStatusUpdate();
    }

    public Class<ConnectionStatusUpdate> typeClass()
    {
        return ConnectionStatusUpdate.class;
    }

    public String messageName()
    {
        return ConnectionStatusUpdate.class.getSimpleName();
    }

    public String messageFullName()
    {
        return ConnectionStatusUpdate.class.getName();
    }

    public boolean isInitialized(ConnectionStatusUpdate message)
    {
        // The message counts as initialized once type is set; the text message is optional.
        return message.type != null;
    }

    public void mergeFrom(Input input, ConnectionStatusUpdate message) throws IOException
    {
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    // An enum number not defined in Type maps to null through valueOf. That leaves
                    // type null, so isInitialized is false and a later writeTo throws.
                    message.type = Type.valueOf(input.readEnum());
                    break;
                case 2:
                    message.message = input.readString();
                    break;

                default:
                    input.handleUnknownField(number, this);
            }   
        }
    }


    public void writeTo(Output output, ConnectionStatusUpdate message) throws IOException
    {

        // type is required: writeTo throws before writing anything when it is missing. The enum's
        // wire number is written, not its ordinal.
        if(message.type == null)
            throw new UninitializedMessageException(message);

        output.writeEnum(1, message.type.number, false);

        // A null message is simply omitted, so a reader sees it as null.
        if(message.message != null)
            output.writeString(2, message.message, false);

    }

    public String getFieldName(int number)
    {
        switch(number)
        {

            case 1: return "type";
            case 2: return "message";
            default: return null;
        }
    }

    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        // Unknown names give 0, the end-of-message marker in mergeFrom, never a valid field.
        return number == null ? 0 : number.intValue();
    }

    private static final HashMap<String,Integer> __fieldMap = new HashMap<String,Integer>();
    static
    {

        __fieldMap.put("type", 1);
        __fieldMap.put("message", 2);
    }
    
}
