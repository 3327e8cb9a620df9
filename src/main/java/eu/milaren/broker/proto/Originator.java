/*
 * Records who and what placed an order. It holds a required username, an optional OrderSource, a
 * network address and a MAC address as raw bytes, and free-text module and tag strings. The class
 * is its own protostuff schema. mergeFrom reads fields 1 to 6 until number 0. writeTo writes field
 * 1 as a nested OrderSource, then username, then each remaining field only when set. A null
 * username fails isInitialized and makes writeTo throw UninitializedMessageException. Java
 * serialization wraps the same logic in GraphIOUtil's delimited form.
 */
package eu.milaren.broker.proto;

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

/**
 * Information about the person who created the order
 */
public final class Originator implements Externalizable, Message<Originator>, Schema<Originator>
{

    public static Schema<Originator> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static Originator getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final Originator DEFAULT_INSTANCE = new Originator();

    
    /**
     * Nested message encoded with OrderSource's schema as field 1; null means it is not written.
     */
    private OrderSource source;
    private String username;
    /**
     * Raw bytes, not a string; written with writeBytes and read with readBytes, so no character
     * encoding is applied.
     */
    private io.protostuff.ByteString address;
    private String module;
    private String tag;
    private io.protostuff.ByteString macAddress;

    public Originator()
    {
        
    }

    /**
     * Sets the only required field, so the result can be written without further setters.
     */
    public Originator(String username)
    {
        this.username = username;
    }

    public String toString()
    {
        return "Originator{" + "source=" + source + ", username=" + username + ", address=" + address + ", module=" + module + ", tag=" + tag + ", macAddress=" + macAddress + '}';
    }

    
    // getters and setters

    // source

    public OrderSource getSource()
    {
        return source;
    }

    public Originator setSource(OrderSource source)
    {
        this.source = source;
        return this;
    }

    // username

    public String getUsername()
    {
        return username;
    }

    public Originator setUsername(String username)
    {
        this.username = username;
        return this;
    }

    // address

    public io.protostuff.ByteString getAddress()
    {
        return address;
    }

    public Originator setAddress(io.protostuff.ByteString address)
    {
        this.address = address;
        return this;
    }

    // module

    public String getModule()
    {
        return module;
    }

    public Originator setModule(String module)
    {
        this.module = module;
        return this;
    }

    // tag

    public String getTag()
    {
        return tag;
    }

    public Originator setTag(String tag)
    {
        this.tag = tag;
        return this;
    }

    // macAddress

    public io.protostuff.ByteString getMacAddress()
    {
        return macAddress;
    }

    public Originator setMacAddress(io.protostuff.ByteString macAddress)
    {
        this.macAddress = macAddress;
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

    public Schema<Originator> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public Originator newMessage()
    {
        return new Originator();
    }

    public Class<Originator> typeClass()
    {
        return Originator.class;
    }

    public String messageName()
    {
        return Originator.class.getSimpleName();
    }

    public String messageFullName()
    {
        return Originator.class.getName();
    }

    public boolean isInitialized(Originator message)
    {
        // Only username is required; a message with every other field set but no username is
        // incomplete.
        return message.username != null;
    }

    public void mergeFrom(Input input, Originator message) throws IOException
    {
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    // Passes the current source so the library can merge field-1 data into it,
                    // decoding with OrderSource's schema, whose mergeFrom reads the nested type.
                    message.source = input.mergeObject(message.source, OrderSource.getSchema());
                    break;

                case 2:
                    // Strings and bytes are replaced, not merged, when a field repeats, so the
                    // last one read wins.
                    message.username = input.readString();
                    break;

                case 3:
                    message.address = input.readBytes();
                    break;

                case 4:
                    message.module = input.readString();
                    break;

                case 5:
                    message.tag = input.readString();
                    break;

                case 6:
                    message.macAddress = input.readBytes();
                    break;
                default:
                    // Skips unknown fields so input carrying extra numbers still yields the six
                    // known ones.
                    input.handleUnknownField(number, this);
            }   
        }
    }

    
    public void writeTo(Output output, Originator message) throws IOException
    {
        if(message.source != null)
             output.writeObject(1, message.source, OrderSource.getSchema(), false);


        // username is required; a null value stops the write with UninitializedMessageException.
        if(message.username == null)
            throw new UninitializedMessageException(message);
        // Written whether or not it is empty; only null is rejected.
        output.writeString(2, message.username, false);

        // Each optional field from here on is written only when non-null, in field-number order.
        if(message.address != null)
            output.writeBytes(3, message.address, false);

        if(message.module != null)
            output.writeString(4, message.module, false);

        if(message.tag != null)
            output.writeString(5, message.tag, false);

        if(message.macAddress != null)
            output.writeBytes(6, message.macAddress, false);
    }

    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "source";
            case 2: return "username";
            case 3: return "address";
            case 4: return "module";
            case 5: return "tag";
            case 6: return "macAddress";
            default: return null;
        }
    }

    /**
     * Names not listed in __fieldMap give 0, the number that ends a message in mergeFrom.
     */
    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        return number == null ? 0 : number.intValue();
    }
    
    /**
     * Maps each field name to the number used by mergeFrom, writeTo and getFieldName; all four
     * must change together when a field is added.
     */
    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("source", 1);
        __fieldMap.put("username", 2);
        __fieldMap.put("address", 3);
        __fieldMap.put("module", 4);
        __fieldMap.put("tag", 5);
        __fieldMap.put("macAddress", 6);
    }
    
}
