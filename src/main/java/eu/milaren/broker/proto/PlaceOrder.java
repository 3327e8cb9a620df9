/*
 * Holds an order-placement request and also serves as its own protostuff schema, so one class
 * converts between the object and protobuf-tagged fields. Setters return this so calls can be
 * chained. The nine fields from orderId to duration (tags 1 to 9) must be set before writeTo,
 * which throws UninitializedMessageException at the first null one, while tags 10 to 21 are
 * written only when present. mergeFrom reads tags until it gets 0, overwriting scalar fields and
 * merging nested messages into existing ones. Java serialization goes through readExternal and
 * writeExternal, which hand this object to protostuff's graph codec as both message and schema.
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
 * A single DEFAULT_INSTANCE can act as the schema for every PlaceOrder because the schema methods
 * read and write only the message passed to them and use this only as the schema handle.
 */
public final class PlaceOrder implements Externalizable, Message<PlaceOrder>, Schema<PlaceOrder> {

    public static Schema<PlaceOrder> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static PlaceOrder getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Created by the no-argument constructor, so only the two Boolean defaults are set on it;
     * getSchema, getDefaultInstance and cachedSchema all return this one object.
     */
    static final PlaceOrder DEFAULT_INSTANCE = new PlaceOrder();

    /**
     * These are distinct objects made with new, and writeTo compares against them with !=, which
     * tests identity rather than value.
     */
    static final Boolean DEFAULT_CANCEL_ON_DISCONNECT = new Boolean(false);
    static final Boolean DEFAULT_CAN_BE_DELAYED = new Boolean(false);

    private ByteString orderId;

    private Originator originator;

    private BrokerAccount brokerAccount;

    private String account;

    private String instrument;

    private OrderType type;

    private Side side;

    private Decimal quantity;

    private OrderDuration duration;

    /**
     * Starts as the shared default object, so a fresh message leaves tag 10 out on write; setting
     * it to null also leaves it out.
     */
    private Boolean cancelOnDisconnect = PlaceOrder.DEFAULT_CANCEL_ON_DISCONNECT;

    /**
     * Carried on the wire as an unsigned 64-bit varint under tag 11 and held in a Java long.
     */
    private Long timestamp;

    private String brokerUrl;

    /**
     * Like cancelOnDisconnect, it starts as the shared default object, so tag 13 is left out until
     * a different Boolean is set.
     */
    private Boolean canBeDelayed = PlaceOrder.DEFAULT_CAN_BE_DELAYED;

    private ByteString ocoGroup;

    private ByteString ifDoneParentId;

    /**
     * Stays null unless it is set or decoded; the getter reports LEGACY for null, but writeTo
     * leaves tag 16 out while the field is null.
     */
    private ScheduleBehavior scheduleBehavior;

    private ByteString parentOrderId;

    private Integer parentOrderFills;

    private String clientTag;

    private ExecutionPolicy executionPolicy;

    /**
     * Externalizable needs a public no-argument constructor to rebuild the object in readExternal,
     * and newMessage uses it as well.
     */
    public PlaceOrder()
    {
    }

    /**
     * Sets exactly the nine fields that isInitialized and writeTo require; the optional fields
     * keep their defaults, so cancelOnDisconnect and canBeDelayed hold the shared default objects.
     */
    public PlaceOrder(
        ByteString orderId,
        Originator originator,
        BrokerAccount brokerAccount,
        String account,
        String instrument,
        OrderType type,
        Side side,
        Decimal quantity,
        OrderDuration duration)
    {
        this.orderId = orderId;
        this.originator = originator;
        this.brokerAccount = brokerAccount;
        this.account = account;
        this.instrument = instrument;
        this.type = type;
        this.side = side;
        this.quantity = quantity;
        this.duration = duration;
    }

    /**
     * Prints every field as stored, nulls included, so scheduleBehavior shows null here even when
     * getScheduleBehavior reports LEGACY.
     */
    public String toString(){
        return "PlaceOrder{orderId=" + orderId +
            ", originator=" + originator +
            ", brokerAccount=" + brokerAccount +
            ", account=" + account +
            ", instrument=" + instrument +
            ", type=" + type +
            ", side=" + side +
            ", quantity=" + quantity +
            ", duration=" + duration +
            ", cancelOnDisconnect=" + cancelOnDisconnect +
            ", timestamp=" + timestamp +
            ", brokerUrl=" + brokerUrl +
            ", canBeDelayed=" + canBeDelayed +
            ", ocoGroup=" + ocoGroup +
            ", ifDoneParentId=" + ifDoneParentId +
            ", scheduleBehavior=" + scheduleBehavior +
            ", parentOrderId=" + parentOrderId +
            ", parentOrderFills=" + parentOrderFills +
            ", clientTag=" + clientTag +
            ", executionPolicy=" + executionPolicy +
            "}";
    }

    public ByteString getOrderId()
    {
        return orderId;
    }

    public PlaceOrder setOrderId(ByteString orderId)
    {
        this.orderId = orderId;
        return this;
    }

    public Originator getOriginator()
    {
        return originator;
    }

    public PlaceOrder setOriginator(Originator originator)
    {
        this.originator = originator;
        return this;
    }

    public BrokerAccount getBrokerAccount()
    {
        return brokerAccount;
    }

    public PlaceOrder setBrokerAccount(BrokerAccount brokerAccount)
    {
        this.brokerAccount = brokerAccount;
        return this;
    }

    public String getAccount()
    {
        return account;
    }

    public PlaceOrder setAccount(String account)
    {
        this.account = account;
        return this;
    }

    public String getInstrument()
    {
        return instrument;
    }

    public PlaceOrder setInstrument(String instrument)
    {
        this.instrument = instrument;
        return this;
    }

    public OrderType getType()
    {
        return type;
    }

    public PlaceOrder setType(OrderType type)
    {
        this.type = type;
        return this;
    }

    public Side getSide()
    {
        return side;
    }

    public PlaceOrder setSide(Side side)
    {
        this.side = side;
        return this;
    }

    public Decimal getQuantity()
    {
        return quantity;
    }

    public PlaceOrder setQuantity(Decimal quantity)
    {
        this.quantity = quantity;
        return this;
    }

    public OrderDuration getDuration()
    {
        return duration;
    }

    public PlaceOrder setDuration(OrderDuration duration)
    {
        this.duration = duration;
        return this;
    }

    public Boolean getCancelOnDisconnect()
    {
        return cancelOnDisconnect;
    }

    public PlaceOrder setCancelOnDisconnect(Boolean cancelOnDisconnect)
    {
        this.cancelOnDisconnect = cancelOnDisconnect;
        return this;
    }

    public Long getTimestamp()
    {
        return timestamp;
    }

    public PlaceOrder setTimestamp(Long timestamp)
    {
        this.timestamp = timestamp;
        return this;
    }

    public String getBrokerUrl()
    {
        return brokerUrl;
    }

    public PlaceOrder setBrokerUrl(String brokerUrl)
    {
        this.brokerUrl = brokerUrl;
        return this;
    }

    public Boolean getCanBeDelayed()
    {
        return canBeDelayed;
    }

    public PlaceOrder setCanBeDelayed(Boolean canBeDelayed)
    {
        this.canBeDelayed = canBeDelayed;
        return this;
    }

    public ByteString getOcoGroup()
    {
        return ocoGroup;
    }

    public PlaceOrder setOcoGroup(ByteString ocoGroup)
    {
        this.ocoGroup = ocoGroup;
        return this;
    }

    public ByteString getIfDoneParentId()
    {
        return ifDoneParentId;
    }

    public PlaceOrder setIfDoneParentId(ByteString ifDoneParentId)
    {
        this.ifDoneParentId = ifDoneParentId;
        return this;
    }

    /**
     * Maps null to LEGACY only in this getter. For example, a message decoded with schedule value
     * 9 stores null, because ScheduleBehavior.valueOf has no case for 9. It reads back as LEGACY
     * here, yet it is encoded again without tag 16.
     */
    public ScheduleBehavior getScheduleBehavior()
    {
        return scheduleBehavior == null ? ScheduleBehavior.LEGACY : scheduleBehavior;
    }

    public PlaceOrder setScheduleBehavior(ScheduleBehavior scheduleBehavior)
    {
        this.scheduleBehavior = scheduleBehavior;
        return this;
    }

    public ByteString getParentOrderId()
    {
        return parentOrderId;
    }

    public PlaceOrder setParentOrderId(ByteString parentOrderId)
    {
        this.parentOrderId = parentOrderId;
        return this;
    }

    public Integer getParentOrderFills()
    {
        return parentOrderFills;
    }

    public PlaceOrder setParentOrderFills(Integer parentOrderFills)
    {
        this.parentOrderFills = parentOrderFills;
        return this;
    }

    public String getClientTag()
    {
        return clientTag;
    }

    public PlaceOrder setClientTag(String clientTag)
    {
        this.clientTag = clientTag;
        return this;
    }

    public ExecutionPolicy getExecutionPolicy()
    {
        return executionPolicy;
    }

    public PlaceOrder setExecutionPolicy(ExecutionPolicy executionPolicy)
    {
        this.executionPolicy = executionPolicy;
        return this;
    }

    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Reads a length-delimited protostuff graph from the stream and merges it into this
        // object, so fields missing from the stream keep their current values.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Encodes this object length-delimited through writeTo, so it throws
        // UninitializedMessageException if any required field is null.
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    public Schema<PlaceOrder> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public PlaceOrder newMessage()
    {
        return new PlaceOrder();
    }

    public Class<PlaceOrder> typeClass()
    {
        return PlaceOrder.class;
    }

    public String messageName()
    {
        return PlaceOrder.class.getSimpleName();
    }

    public String messageFullName()
    {
        return PlaceOrder.class.getName();
    }

    /**
     * Checks the same nine fields that writeTo refuses to encode when null; the optional tags 10
     * to 21 play no part.
     */
    public boolean isInitialized(PlaceOrder message)
    {
        return
            message.orderId != null &&
            message.originator != null &&
            message.brokerAccount != null &&
            message.account != null &&
            message.instrument != null &&
            message.type != null &&
            message.side != null &&
            message.quantity != null &&
            message.duration != null;
    }

    public void mergeFrom(Input input, PlaceOrder message) throws IOException
    {
        // readFieldNumber returns 0 at the end of the message, and that is the only way out of the
        // loop. Each tag is handled as it arrives, so a scalar tag that appears twice ends with
        // its last value.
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
                    // mergeObject merges into the originator already set, or into a new one if it
                    // is null, rather than replacing it; tags 3, 6, 8, 9 and 21 work the same way.
                    message.originator = input.mergeObject(message.originator, Originator.getSchema());
                    break;
                case 3:
                    message.brokerAccount = input.mergeObject(message.brokerAccount, BrokerAccount.getSchema());
                    break;
                case 4:
                    message.account = input.readString();
                    break;
                case 5:
                    message.instrument = input.readString();
                    break;
                case 6:
                    message.type = input.mergeObject(message.type, OrderType.getSchema());
                    break;

                case 7:
                    // Passes the raw enum number to Side.valueOf and stores the result as
                    // returned; writeTo later requires side to be non-null.
                    message.side = Side.valueOf(input.readEnum());
                    break;
                case 8:
                    message.quantity = input.mergeObject(message.quantity, Decimal.getSchema());
                    break;

                case 9:
                    message.duration = input.mergeObject(message.duration, OrderDuration.getSchema());
                    break;

                case 10:
                    // Autoboxing the decoded boolean never produces the
                    // DEFAULT_CANCEL_ON_DISCONNECT object itself, so a decoded false is written
                    // back out as tag 10.
                    message.cancelOnDisconnect = input.readBool();
                    break;
                case 11:
                    message.timestamp = input.readUInt64();
                    break;
                case 12:
                    message.brokerUrl = input.readString();
                    break;
                case 13:
                    message.canBeDelayed = input.readBool();
                    break;

                case 14:
                    message.ocoGroup = input.readBytes();
                    break;
                case 15:
                    message.ifDoneParentId = input.readBytes();
                    break;
                case 16:
                    // A number that ScheduleBehavior.valueOf does not recognize is stored as null,
                    // which the getter then reports as LEGACY.
                    message.scheduleBehavior = ScheduleBehavior.valueOf(input.readEnum());
                    break;
                // Tag 17 has no case, so it falls to the default branch like any unrecognized tag.
                case 18:
                    message.parentOrderId = input.readBytes();
                    break;
                case 19:
                    message.parentOrderFills = input.readUInt32();
                    break;
                case 20:
                    message.clientTag = input.readString();
                    break;
                case 21:
                    message.executionPolicy = input.mergeObject(message.executionPolicy, ExecutionPolicy.getSchema());
                    break;
                default:
                    // Passes unrecognized tags, including 17, to the input together with this
                    // schema instead of assigning them to a field.
                    input.handleUnknownField(number, this);
                    break;
            }
        }
    }

    public void writeTo(Output output, PlaceOrder message) throws IOException
    {
        // Checks and writes the required fields in tag order 1 to 9, so a null field stops the
        // write after earlier tags may already have reached the output.
        if(message.orderId == null)
            throw new UninitializedMessageException(message);
        output.writeBytes(1, message.orderId, false);

        if(message.originator == null)
            throw new UninitializedMessageException(message);
        output.writeObject(2, message.originator, Originator.getSchema(), false);

        if(message.brokerAccount == null)
            throw new UninitializedMessageException(message);
        output.writeObject(3, message.brokerAccount, BrokerAccount.getSchema(), false);


        if(message.account == null)
            throw new UninitializedMessageException(message);
        output.writeString(4, message.account, false);

        if(message.instrument == null)
            throw new UninitializedMessageException(message);
        output.writeString(5, message.instrument, false);

        if(message.type == null)
            throw new UninitializedMessageException(message);
        output.writeObject(6, message.type, OrderType.getSchema(), false);

        if(message.side == null)
            throw new UninitializedMessageException(message);
        // Writes the enum's declared number field, not its ordinal.
        output.writeEnum(7, message.side.number, false);

        if(message.quantity == null)
            throw new UninitializedMessageException(message);
        output.writeObject(8, message.quantity, Decimal.getSchema(), false);

        if(message.duration == null)
            throw new UninitializedMessageException(message);
        output.writeObject(9, message.duration, OrderDuration.getSchema(), false);

        // Skipped when null or when it is the identical default object; any other Boolean, even
        // another false, is written.
        if(message.cancelOnDisconnect != null && message.cancelOnDisconnect != PlaceOrder.DEFAULT_CANCEL_ON_DISCONNECT)
            output.writeBool(10, message.cancelOnDisconnect, false);

        // Tags 11 to 21 are written whenever they are non-null, with no comparison against a
        // default.
        if(message.timestamp != null)
            output.writeUInt64(11, message.timestamp, false);

        if(message.brokerUrl != null)
            output.writeString(12, message.brokerUrl, false);

        if(message.canBeDelayed != null && message.canBeDelayed != PlaceOrder.DEFAULT_CAN_BE_DELAYED)
            output.writeBool(13, message.canBeDelayed, false);

        if(message.ocoGroup != null)
            output.writeBytes(14, message.ocoGroup, false);

        if(message.ifDoneParentId != null)
            output.writeBytes(15, message.ifDoneParentId, false);

        if(message.scheduleBehavior != null)
            output.writeEnum(16, message.scheduleBehavior.number, false);

        if(message.parentOrderId != null)
            output.writeBytes(18, message.parentOrderId, false);

        if(message.parentOrderFills != null)
            output.writeUInt32(19, message.parentOrderFills, false);

        if(message.clientTag != null)
            output.writeString(20, message.clientTag, false);

        if(message.executionPolicy != null)
            output.writeObject(21, message.executionPolicy, ExecutionPolicy.getSchema(), false);
    }

    /**
     * Returns null for 17 and for any number outside 1 to 21, matching the tags that mergeFrom
     * assigns to fields.
     */
    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "orderId";
            case 2: return "originator";
            case 3: return "brokerAccount";
            case 4: return "account";
            case 5: return "instrument";
            case 6: return "type";
            case 7: return "side";
            case 8: return "quantity";
            case 9: return "duration";
            case 10: return "cancelOnDisconnect";
            case 11: return "timestamp";
            case 12: return "brokerUrl";
            case 13: return "canBeDelayed";
            case 14: return "ocoGroup";
            case 15: return "ifDoneParentId";
            case 16: return "scheduleBehavior";
            case 18: return "parentOrderId";
            case 19: return "parentOrderFills";
            case 20: return "clientTag";
            case 21: return "executionPolicy";
            default: return null;
        }
    }

    /**
     * Returns 0 for an unknown name, the same number that mergeFrom treats as the end of the
     * message.
     */
    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        return number == null ? 0 : number.intValue();
    }

    /**
     * Filled once by the static block and only read afterwards; its entries must stay in step with
     * getFieldName and the tags in mergeFrom and writeTo.
     */
    private static final java.util.HashMap<String,Integer> __fieldMap = new java.util.HashMap<String,Integer>();
    static
    {
        __fieldMap.put("orderId", 1);
        __fieldMap.put("originator", 2);
        __fieldMap.put("brokerAccount", 3);
        __fieldMap.put("account", 4);
        __fieldMap.put("instrument", 5);
        __fieldMap.put("type", 6);
        __fieldMap.put("side", 7);
        __fieldMap.put("quantity", 8);
        __fieldMap.put("duration", 9);
        __fieldMap.put("cancelOnDisconnect", 10);
        __fieldMap.put("timestamp", 11);
        __fieldMap.put("brokerUrl", 12);
        __fieldMap.put("canBeDelayed", 13);
        __fieldMap.put("ocoGroup", 14);
        __fieldMap.put("ifDoneParentId", 15);
        __fieldMap.put("scheduleBehavior", 16);
        __fieldMap.put("parentOrderId", 18);
        __fieldMap.put("parentOrderFills", 19);
        __fieldMap.put("clientTag", 20);
        __fieldMap.put("executionPolicy", 21);
    }
}
