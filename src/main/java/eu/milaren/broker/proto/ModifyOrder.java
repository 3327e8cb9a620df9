/*
 * Defines the message that asks for a change to an existing order, plus the nested
 * ReplaceParameters message. Each class holds the data and also acts as its own protostuff schema.
 * Reading goes through mergeFrom, which takes field numbers until it gets 0 and assigns each
 * recognised field. writeTo checks that fields 1 to 5 are set before writing them, and writes
 * fields 6 to 10 only when they are non-null. The shared DEFAULT_INSTANCE is handed out as the
 * schema, and the schema methods read and write only their message argument. Java serialization
 * goes through the same schema in length-delimited form.
 */
package eu.milaren.broker.proto;

import eu.milaren.commons.protobuf.Decimal;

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

/**
 * Five fields are required: orderId, originator, newModificationId, currentModificationId and
 * action. isInitialized checks them and writeTo throws if any is null; the other five fields are
 * written only when set.
 */
@SuppressWarnings("all")
public final class ModifyOrder implements Externalizable, Message<ModifyOrder>, Schema<ModifyOrder>{


/**
 * Returns the shared default instance as the schema, the same object that cachedSchema returns.
 */
public static Schema<ModifyOrder> getSchema()
{
    return DEFAULT_INSTANCE;
}

public static ModifyOrder getDefaultInstance()
{
    return DEFAULT_INSTANCE;
}

/**
 * Shared by getSchema, getDefaultInstance and cachedSchema. Its fields are never set here, so
 * setting them through getDefaultInstance would change the value every caller sees.
 */
static final ModifyOrder DEFAULT_INSTANCE = new ModifyOrder();




/**
 * The order and modification ids are held as raw ByteStrings and written as bytes fields 1, 3 and
 * 4; ocoGroup uses the same form in field 9.
 */
private ByteString orderId;
private Originator originator;
private ByteString newModificationId;
private ByteString currentModificationId;
private Action action;
private ReplaceParameters replaceParameters;
private String counterpartyId;
/**
 * Boxed so that null means absent. It is carried as an unsigned 64-bit varint in field 8, so wire
 * values above Long.MAX_VALUE are read back as negative numbers.
 */
private Long timestamp;
private ByteString ocoGroup;
private String clientTag;

public ModifyOrder()
{

}

/**
 * Sets exactly the five fields that writeTo requires, so an instance built with non-null arguments
 * passes isInitialized; the optional fields stay null until set.
 */
public ModifyOrder(
            ByteString orderId,               
            Originator originator,               
            ByteString newModificationId,               
            ByteString currentModificationId,               
            Action action               )
{
    this.orderId = orderId;
    this.originator = originator;
    this.newModificationId = newModificationId;
    this.currentModificationId = currentModificationId;
    this.action = action;
}

/**
 * Concatenates every field and prints null for unset ones; ByteString fields appear in whatever
 * form ByteString.toString gives.
 */
@Override
public String toString() {
    return "ModifyOrder{" +
        "orderId=" + orderId +
        ", originator=" + originator +
        ", newModificationId=" + newModificationId +
        ", currentModificationId=" + currentModificationId +
        ", action=" + action +
        ", replaceParameters=" + replaceParameters +
        ", counterpartyId=" + counterpartyId +
        ", timestamp=" + timestamp +
        ", ocoGroup=" + ocoGroup +
        ", clientTag=" + clientTag +
    '}';
}

// getters and setters

// order id

public ByteString getOrderId()
{
    return orderId;
}


/**
 * Each setter stores the reference without copying or validating it and returns this, so calls can
 * be chained.
 */
public ModifyOrder setOrderId(ByteString orderId)
{
    this.orderId = orderId;
    return this;
}

// originator

public Originator getOriginator()
{
    return originator;
}


public ModifyOrder setOriginator(Originator originator)
{
    this.originator = originator;
    return this;
}

// new modification id

public ByteString getNewModificationId()
{
    return newModificationId;
}


public ModifyOrder setNewModificationId(ByteString newModificationId)
{
    this.newModificationId = newModificationId;
    return this;
}

// current modification id

public ByteString getCurrentModificationId()
{
    return currentModificationId;
}


public ModifyOrder setCurrentModificationId(ByteString currentModificationId)
{
    this.currentModificationId = currentModificationId;
    return this;
}

// action

public Action getAction()
{
    return action;
}


public ModifyOrder setAction(Action action)
{
    this.action = action;
    return this;
}

// replace parameters

public ReplaceParameters getReplaceParameters()
{
    return replaceParameters;
}


public ModifyOrder setReplaceParameters(ReplaceParameters replaceParameters)
{
    this.replaceParameters = replaceParameters;
    return this;
}

// counterparty id

public String getCounterpartyId()
{
    return counterpartyId;
}


public ModifyOrder setCounterpartyId(String counterpartyId)
{
    this.counterpartyId = counterpartyId;
    return this;
}

// timestamp

public Long getTimestamp()
{
    return timestamp;
}


public ModifyOrder setTimestamp(Long timestamp)
{
    this.timestamp = timestamp;
    return this;
}

// oco group

public ByteString getOcoGroup()
{
    return ocoGroup;
}


public ModifyOrder setOcoGroup(ByteString ocoGroup)
{
    this.ocoGroup = ocoGroup;
    return this;
}

// client tag

public String getClientTag()
{
    return clientTag;
}


public ModifyOrder setClientTag(String clientTag)
{
    this.clientTag = clientTag;
    return this;
}

// java serialization

public void readExternal(ObjectInput in) throws IOException
{
    // Reads a length-delimited protostuff graph from the stream and merges it into this object,
    // which also serves as its own schema. Fields absent from the input keep their current values.
    GraphIOUtil.mergeDelimitedFrom(in, this, this);
}

public void writeExternal(ObjectOutput out) throws IOException
{
    // Writes this message in length-delimited graph form, so it throws
    // UninitializedMessageException when a required field is null.
    GraphIOUtil.writeDelimitedTo(out, this, this);
}

// message method

public Schema<ModifyOrder> cachedSchema()
{
    // Returns the shared instance rather than this, so every message of this type reports the same
    // schema object.
    return DEFAULT_INSTANCE;
}

public ModifyOrder newMessage()
{
    return new ModifyOrder();
}

public Class<ModifyOrder> typeClass()
{
    return ModifyOrder.class;
}

public String messageName()
{
    return ModifyOrder.class.getSimpleName();
}

public String messageFullName()
{
    return ModifyOrder.class.getName();
}

/**
 * Checks only the five required fields. Unset optional fields do not make this false, and neither
 * does an unset field inside a nested Originator or ReplaceParameters.
 */
public boolean isInitialized(ModifyOrder message)
{
    return
        message.orderId != null &&
        message.originator != null &&
        message.newModificationId != null &&
        message.currentModificationId != null &&
        message.action != null;
}

public void mergeFrom(Input input, ModifyOrder message) throws IOException
{
    // Loops until readFieldNumber yields 0, the end-of-message marker. If a field appears twice, a
    // scalar field takes the later value, while a nested message is merged into the existing
    // instance.
    for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
    {
        switch(number)
        {
            case 0:
                return;
            case 1:
                message.orderId = input.readBytes();
                break;
            case 2:
                message.originator = input.mergeObject(message.originator, Originator.getSchema());
                break;

            case 3:
                message.newModificationId = input.readBytes();
                break;
            case 4:
                message.currentModificationId = input.readBytes();
                break;
            case 5:
                // Action.valueOf returns null for any number other than 1 to 3. For example, a 7
                // on the wire leaves action null, so the message then fails isInitialized.
                message.action = Action.valueOf(input.readEnum());
                break;
            case 6:
                message.replaceParameters = input.mergeObject(message.replaceParameters, ReplaceParameters.getSchema());
                break;

            case 7:
                message.counterpartyId = input.readString();
                break;
            case 8:
                message.timestamp = input.readUInt64();
                break;
            case 9:
                message.ocoGroup = input.readBytes();
                break;
            case 10:
                message.clientTag = input.readString();
                break;
            default:
                // Unrecognised field numbers are passed back to the input, which decides how to
                // consume them.
                input.handleUnknownField(number, this);
        }   
    }
}


/**
 * Required fields are checked and written in field-number order. So if action is null, fields 1 to
 * 4 have already gone to output before UninitializedMessageException is thrown.
 */
public void writeTo(Output output, ModifyOrder message) throws IOException
{
    if(message.orderId == null)
        throw new UninitializedMessageException(message);
    output.writeBytes(1, message.orderId, false);

    if(message.originator == null)
        throw new UninitializedMessageException(message);
    output.writeObject(2, message.originator, Originator.getSchema(), false);


    if(message.newModificationId == null)
        throw new UninitializedMessageException(message);
    output.writeBytes(3, message.newModificationId, false);

    if(message.currentModificationId == null)
        throw new UninitializedMessageException(message);
    output.writeBytes(4, message.currentModificationId, false);

    if(message.action == null)
        throw new UninitializedMessageException(message);
    // Writes the enum's number field, not its ordinal: REPLACE goes out as 2 even though its
    // ordinal is 1.
    output.writeEnum(5, message.action.number, false);

    // Optional fields 6 to 10 are left out when null. ReplaceParameters is not checked here; its
    // own writeTo throws if its quantity is null.
    if(message.replaceParameters != null)
         output.writeObject(6, message.replaceParameters, ReplaceParameters.getSchema(), false);


    if(message.counterpartyId != null)
        output.writeString(7, message.counterpartyId, false);

    if(message.timestamp != null)
        output.writeUInt64(8, message.timestamp, false);

    if(message.ocoGroup != null)
        output.writeBytes(9, message.ocoGroup, false);

    if(message.clientTag != null)
        output.writeString(10, message.clientTag, false);
}

/**
 * Maps wire numbers to field names for formats that key fields by name; any number outside 1 to 10
 * yields null.
 */
public String getFieldName(int number)
{
    switch(number)
    {
        case 1: return "orderId";
        case 2: return "originator";
        case 3: return "newModificationId";
        case 4: return "currentModificationId";
        case 5: return "action";
        case 6: return "replaceParameters";
        case 7: return "counterpartyId";
        case 8: return "timestamp";
        case 9: return "ocoGroup";
        case 10: return "clientTag";
        default: return null;
    }
}

/**
 * Returns 0 for unknown names, the same value that mergeFrom treats as end of message.
 */
public int getFieldNumber(String name)
{
    final Integer number = __fieldMap.get(name);
    return number == null ? 0 : number.intValue();
}

/**
 * Filled by the static block below with the inverse of getFieldName; the two must be kept in step
 * when a field is added.
 */
private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
static
{
    __fieldMap.put("orderId", 1);
    __fieldMap.put("originator", 2);
    __fieldMap.put("newModificationId", 3);
    __fieldMap.put("currentModificationId", 4);
    __fieldMap.put("action", 5);
    __fieldMap.put("replaceParameters", 6);
    __fieldMap.put("counterpartyId", 7);
    __fieldMap.put("timestamp", 8);
    __fieldMap.put("ocoGroup", 9);
    __fieldMap.put("clientTag", 10);
}




/**
 * Each constant carries an explicit wire number starting at 1, independent of its declaration
 * order.
 */
public enum Action implements io.protostuff.EnumLite<Action>
{
    CANCEL(1),
    REPLACE(2),
    CHANGE_OCO_GROUP(3);
    
    public final int number;
    
    private Action (int number)
    {
        this.number = number;
    }
    
    public int getNumber()
    {
        return number;
    }
    
    /**
     * Inverse of number; any unlisted value, including 0, returns null rather than throwing.
     */
    public static Action valueOf(int number)
    {
        switch(number)
        {
            case 1: return CANCEL;
            case 2: return REPLACE;
            case 3: return CHANGE_OCO_GROUP;
            default: return null;
        }
    }
}







/**
 * Holds the details of a replace. quantity is required and the three new-price fields are
 * optional; every field is a nested Decimal message, read with mergeObject and written with
 * writeObject.
 */
public static final class ReplaceParameters implements Externalizable, Message<ReplaceParameters>, Schema<ReplaceParameters>{


    public static Schema<ReplaceParameters> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static ReplaceParameters getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final ReplaceParameters DEFAULT_INSTANCE = new ReplaceParameters();




    private Decimal quantity;
    private Decimal newPrice;
    private Decimal newStopPrice;
    private Decimal newPriceDistance;

    public ReplaceParameters()
    {
        
    }

    /**
     * Sets only quantity, the one field that writeTo requires.
     */
    public ReplaceParameters(
                Decimal quantity                )
    {
        this.quantity = quantity;
    }

    @Override
    public String toString() {
        return "ReplaceParameters{" +
            "quantity=" + quantity +
            ", newPrice=" + newPrice +
            ", newStopPrice=" + newStopPrice +
            ", newPriceDistance=" + newPriceDistance +
        '}';
    }

    // getters and setters

    // quantity

    public Decimal getQuantity()
    {
        return quantity;
    }


    public ReplaceParameters setQuantity(Decimal quantity)
    {
        this.quantity = quantity;
        return this;
    }

    // newPrice

    public Decimal getNewPrice()
    {
        return newPrice;
    }


    public ReplaceParameters setNewPrice(Decimal newPrice)
    {
        this.newPrice = newPrice;
        return this;
    }

    // newStopPrice

    public Decimal getNewStopPrice()
    {
        return newStopPrice;
    }


    public ReplaceParameters setNewStopPrice(Decimal newStopPrice)
    {
        this.newStopPrice = newStopPrice;
        return this;
    }

    // newPriceDistance

    public Decimal getNewPriceDistance()
    {
        return newPriceDistance;
    }


    public ReplaceParameters setNewPriceDistance(Decimal newPriceDistance)
    {
        this.newPriceDistance = newPriceDistance;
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

    public Schema<ReplaceParameters> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public ReplaceParameters newMessage()
    {
        return new ReplaceParameters();
    }

    public Class<ReplaceParameters> typeClass()
    {
        return ReplaceParameters.class;
    }

    public String messageName()
    {
        return ReplaceParameters.class.getSimpleName();
    }

    public String messageFullName()
    {
        return ReplaceParameters.class.getName();
    }

    /**
     * True whenever quantity is set, whatever the state of the price fields.
     */
    public boolean isInitialized(ReplaceParameters message)
    {
        return
            message.quantity != null;
    }

    public void mergeFrom(Input input, ReplaceParameters message) throws IOException
    {
        // Works like the outer mergeFrom: 0 ends the message, and a repeated Decimal field is
        // merged into the existing value rather than replacing it.
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    message.quantity = input.mergeObject(message.quantity, Decimal.getSchema());
                    break;

                case 2:
                    message.newPrice = input.mergeObject(message.newPrice, Decimal.getSchema());
                    break;

                case 3:
                    message.newStopPrice = input.mergeObject(message.newStopPrice, Decimal.getSchema());
                    break;

                case 4:
                    message.newPriceDistance = input.mergeObject(message.newPriceDistance, Decimal.getSchema());
                    break;

                default:
                    input.handleUnknownField(number, this);
            }   
        }
    }


    /**
     * quantity is checked before anything is written, so a missing quantity throws with nothing of
     * this message emitted. newPrice, newStopPrice and newPriceDistance follow in that order, each
     * only when non-null.
     */
    public void writeTo(Output output, ReplaceParameters message) throws IOException
    {
        if(message.quantity == null)
            throw new UninitializedMessageException(message);
        output.writeObject(1, message.quantity, Decimal.getSchema(), false);


        if(message.newPrice != null)
            output.writeObject(2, message.newPrice, Decimal.getSchema(), false);


        if(message.newStopPrice != null)
            output.writeObject(3, message.newStopPrice, Decimal.getSchema(), false);


        if(message.newPriceDistance != null)
            output.writeObject(4, message.newPriceDistance, Decimal.getSchema(), false);

    }

    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "quantity";
            case 2: return "newPrice";
            case 3: return "newStopPrice";
            case 4: return "newPriceDistance";
            default: return null;
        }
    }

    /**
     * Names not in __fieldMap give 0.
     */
    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        return number == null ? 0 : number.intValue();
    }

    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("quantity", 1);
        __fieldMap.put("newPrice", 2);
        __fieldMap.put("newStopPrice", 3);
        __fieldMap.put("newPriceDistance", 4);
    }
}


}
