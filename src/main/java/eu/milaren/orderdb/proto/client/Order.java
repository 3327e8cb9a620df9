/*
 * Models a stored order as a protostuff message, with nested messages Fill for each execution and
 * ModificationRequest for each requested change and its outcome. Each class acts as its own Schema
 * and keeps one static DEFAULT_INSTANCE, which getSchema, getDefaultInstance and cachedSchema all
 * return. Nested fields are encoded by passing such an instance to writeObject and mergeObject.
 * Decoding runs mergeFrom, which reads field numbers until 0. Encoding runs writeTo, which writes
 * fields in ascending number order and checks each required field just before writing it. Java
 * serialization goes through readExternal and writeExternal, which reach the same schema methods
 * through GraphIOUtil.
 */
package eu.milaren.orderdb.proto.client;

import eu.milaren.broker.proto.BrokerAccount;
import eu.milaren.broker.proto.ErrorInfo;
import eu.milaren.broker.proto.EventTimestamp;
import eu.milaren.broker.proto.ExecutionPolicy;
import eu.milaren.broker.proto.ModifyOrder;
import eu.milaren.broker.proto.OrderDuration;
import eu.milaren.broker.proto.OrderStatus;
import eu.milaren.broker.proto.OrderType;
import eu.milaren.broker.proto.Originator;
import eu.milaren.broker.proto.Side;
import eu.milaren.commons.protobuf.Decimal;

import io.protostuff.ByteString;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Holds one order. Fields 1 to 15 are required by isInitialized and writeTo, fields 16 and up are
 * optional, and fields 20 and 21 repeat.
 */
public final class Order implements Externalizable, Message<Order>, Schema<Order>
{

/**
 * One fill of the order, carried as repeated field 20 of Order. All four of its fields are
 * required, so writeTo throws if any of them is null.
 */
public static final class Fill implements Externalizable, Message<Fill>, Schema<Fill>
{

    /**
     * Returns the shared instance, which serves as the schema. Order passes it to mergeObject and
     * writeObject for field 20.
     */
    public static Schema<Fill> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Returns the same object as getSchema, so setters called on it would change the instance that
     * every caller of either method receives.
     */
    public static Fill getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Created during class initialisation. Because Fill implements Schema<Fill>, this one object
     * is both the default message and the schema.
     */
    static final Fill DEFAULT_INSTANCE = new Fill();
    
    private EventTimestamp time;
    private Decimal quantity;
    private Decimal price;
    /**
     * Encoded as uint32 field 4. It is a boxed Integer so that null can mean unset, which
     * isInitialized and writeTo treat as missing.
     */
    private Integer position;

    /**
     * Leaves every field null, which is the state mergeFrom starts from. newMessage and Java
     * deserialization both use this constructor.
     */
    public Fill()
    {
        
    }

    /**
     * Sets all four required fields in one call. No argument is checked for null, so a null only
     * shows up later, when writeTo throws.
     */
    public Fill(
        EventTimestamp time,
        Decimal quantity,
        Decimal price,
        Integer position
    )
    {
        this.time = time;
        this.quantity = quantity;
        this.price = price;
        this.position = position;
    }

    // getters

    public String toString()
    {
        // Builds the text from each field's own toString, and null fields print as null.
        return "Fill{"
            + "time=" + time
            + ", quantity=" + quantity
            + ", price=" + price
            + ", position=" + position
            + '}';
    }

    public  EventTimestamp getTime()
    {
        return time;
    }

    /**
     * Each setter returns this so that calls can be chained, for example new
     * Fill().setTime(t).setQuantity(q).
     */
    public Fill setTime(EventTimestamp time)
    {
        this.time = time;
        return this;
    }
    public  Decimal getQuantity()
    {
        return quantity;
    }

    public Fill setQuantity(Decimal quantity)
    {
        this.quantity = quantity;
        return this;
    }
    public  Decimal getPrice()
    {
        return price;
    }

    public Fill setPrice(Decimal price)
    {
        this.price = price;
        return this;
    }
    public  Integer getPosition()
    {
        return position;
    }

    public Fill setPosition(Integer position)
    {
        this.position = position;
        return this;
    }
    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges into this object rather than replacing it, so fields that are already set keep
        // their values unless the stream carries them.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Writes a length-prefixed, graph-format copy through writeTo, so a Fill missing any field
        // fails here with UninitializedMessageException.
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    public Schema<Fill> cachedSchema()
    {
        // Hands back the shared instance, so the library needs no schema lookup for this type.
        return DEFAULT_INSTANCE;
    }

    // schema methods

    public Fill newMessage()
    {
        // Gives the library a fresh empty Fill, which it uses when mergeObject is called with
        // null.
        return new Fill();
    }

    public Class<Fill> typeClass()
    {
        return Fill.class;
    }

    public String messageName()
    {
        // Returns the simple class name, which is "Fill" for this nested class.
        return Fill.class.getSimpleName();
    }

    public String messageFullName()
    {
        // Class.getName uses a dollar sign for nested classes, so this returns
        // eu.milaren.orderdb.proto.client.Order$Fill.
        return Fill.class.getName();
    }

    /**
     * Checks the same four fields that writeTo requires. A decoded Fill whose stream lacked any of
     * them returns false.
     */
    public boolean isInitialized(Fill message)
    {
        return 
            message.time != null
            && message.quantity != null
            && message.price != null
            && message.position != null
            ;
    }

    /**
     * Reads field numbers until readFieldNumber returns 0, the end marker. A repeated number
     * overwrites the scalar position but merges into the nested time, quantity and price objects.
     */
    public void mergeFrom(Input input, Fill message) throws IOException
    {
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    // mergeObject merges into the existing time when one is set, and otherwise
                    // builds a new EventTimestamp from its schema.
                    message.time = input.mergeObject(message.time, EventTimestamp.getSchema());
                    break;

                case 2:
                    message.quantity = input.mergeObject(message.quantity, Decimal.getSchema());
                    break;

                case 3:
                    message.price = input.mergeObject(message.price, Decimal.getSchema());
                    break;

                case 4:
                    // The uint32 is decoded into a Java int. Because int is signed, a wire value
                    // above Integer.MAX_VALUE comes back negative.
                    message.position = input.readUInt32();
                    break;

                default:
                    // Any other number goes to the library's unknown-field handling. This class
                    // has no field that keeps such data.
                    input.handleUnknownField(number, this);
            }   
        }
    }


    /**
     * Writes fields 1 to 4 in order, checking each one just before its write. If quantity is null,
     * time has already been written to output when the exception is thrown.
     */
    public void writeTo(Output output, Fill message) throws IOException
    {
        if(message.time == null)
            throw new UninitializedMessageException(message);
        output.writeObject(1, message.time, EventTimestamp.getSchema(), false);


        if(message.quantity == null)
            throw new UninitializedMessageException(message);
        output.writeObject(2, message.quantity, Decimal.getSchema(), false);


        if(message.price == null)
            throw new UninitializedMessageException(message);
        output.writeObject(3, message.price, Decimal.getSchema(), false);


        if(message.position == null)
            throw new UninitializedMessageException(message);
        // The final false marks a single, non-repeated field.
        output.writeUInt32(4, message.position, false);

    }

    /**
     * Inverse of getFieldNumber: numbers outside 1 to 4 give null.
     */
    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "time";
            case 2: return "quantity";
            case 3: return "price";
            case 4: return "position";
            default: return null;
        }
    }

    public int getFieldNumber(String name)
    {
        // An unknown name gives 0, the same value readFieldNumber uses to end a message. For
        // example, "price" gives 3 and "size" gives 0.
        final Integer number = __fieldMap.get(name);
        return number == null ? 0 : number.intValue();
    }

    /**
     * Filled once by the static block and only read afterwards. Its entries must stay in step with
     * getFieldName and the mergeFrom cases.
     */
    private static final HashMap<String,Integer> __fieldMap = new HashMap<>();
    static
    {
        __fieldMap.put("time", 1);
        __fieldMap.put("quantity", 2);
        __fieldMap.put("price", 3);
        __fieldMap.put("position", 4);
    }
    
}

/**
 * One requested change to the order together with its outcome, carried as repeated field 21 of
 * Order. request, status and lastUpdate are required, and rejectReason is optional.
 */
public static final class ModificationRequest implements Externalizable, Message<ModificationRequest>, Schema<ModificationRequest>
{

    /**
     * Wire numbers 1 to 3 are kept in number and written by writeTo, and valueOf maps them back to
     * constants.
     */
    public enum Status implements EnumLite<Status>
    {
        PENDING(1),
        ACCEPTED(2),
        REJECTED(3);
        
        /**
         * This is the value written on the wire. writeTo never uses ordinal(), so the constants
         * could be reordered without changing the encoding.
         */
        public final int number;

        private Status (int number)
        {
            this.number = number;
        }

        public int getNumber()
        {
            return number;
        }

        /**
         * Any number outside 1 to 3 gives null, for example valueOf(4). mergeFrom stores that
         * null, so a request with an unknown status later fails both isInitialized and writeTo.
         */
        public static Status valueOf(int number)
        {
            switch(number)
            {
                case 1: return PENDING;
                case 2: return ACCEPTED;
                case 3: return REJECTED;
                default: return null;
            }
        }
    }

    public static Schema<ModificationRequest> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static ModificationRequest getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared instance that acts as both the default message and the Schema for this type.
     */
    static final ModificationRequest DEFAULT_INSTANCE = new ModificationRequest();
    
    private ModifyOrder request;
    private Status status;
    private EventTimestamp lastUpdate;
    /**
     * Optional: it is absent from the constructor and from isInitialized, and writeTo writes it
     * only when it is set.
     */
    private ErrorInfo rejectReason;

    public ModificationRequest()
    {
        
    }

    /**
     * Takes the three required fields. rejectReason stays null until setRejectReason is called.
     */
    public ModificationRequest(
        ModifyOrder request,
        Status status,
        EventTimestamp lastUpdate
    )
    {
        this.request = request;
        this.status = status;
        this.lastUpdate = lastUpdate;
    }

    // getters

    public String toString()
    {
        return "ModificationRequest{"
            + "request=" + request
            + ", status=" + status
            + ", lastUpdate=" + lastUpdate
            + ", rejectReason=" + rejectReason
            + '}';
    }

    public  ModifyOrder getRequest()
    {
        return request;
    }

    public ModificationRequest setRequest(ModifyOrder request)
    {
        this.request = request;
        return this;
    }
    public  Status getStatus()
    {
        return status;
    }

    public ModificationRequest setStatus(Status status)
    {
        this.status = status;
        return this;
    }
    public  EventTimestamp getLastUpdate()
    {
        return lastUpdate;
    }

    public ModificationRequest setLastUpdate(EventTimestamp lastUpdate)
    {
        this.lastUpdate = lastUpdate;
        return this;
    }
    public  ErrorInfo getRejectReason()
    {
        return rejectReason;
    }

    public ModificationRequest setRejectReason(ErrorInfo rejectReason)
    {
        this.rejectReason = rejectReason;
        return this;
    }
    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges the stream into this object through mergeFrom, keeping fields the stream does not
        // carry.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Writes through writeTo, so a missing request, status or lastUpdate throws
        // UninitializedMessageException.
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    public Schema<ModificationRequest> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    // schema methods

    public ModificationRequest newMessage()
    {
        // Empty instance that the library fills when mergeObject is called with null.
        return new ModificationRequest();
    }

    public Class<ModificationRequest> typeClass()
    {
        return ModificationRequest.class;
    }

    public String messageName()
    {
        return ModificationRequest.class.getSimpleName();
    }

    public String messageFullName()
    {
        return ModificationRequest.class.getName();
    }

    /**
     * True when request, status and lastUpdate are all set, which matches the checks in writeTo.
     */
    public boolean isInitialized(ModificationRequest message)
    {
        return 
            message.request != null
            && message.status != null
            && message.lastUpdate != null
            ;
    }

    /**
     * Same loop as Fill.mergeFrom: it reads field numbers until 0 and dispatches each number to
     * its field.
     */
    public void mergeFrom(Input input, ModificationRequest message) throws IOException
    {
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    message.request = input.mergeObject(message.request, ModifyOrder.getSchema());
                    break;

                case 2:
                    // readEnum returns the raw number, and Status.valueOf turns 1 to 3 into a
                    // constant and anything else into null. Either way it replaces any earlier
                    // status.
                    message.status = Status.valueOf(input.readEnum());
                    break;

                case 3:
                    message.lastUpdate = input.mergeObject(message.lastUpdate, EventTimestamp.getSchema());
                    break;

                case 4:
                    // Present only on requests that carry a reject reason. It merges into an
                    // existing value if one was already decoded.
                    message.rejectReason = input.mergeObject(message.rejectReason, ErrorInfo.getSchema());
                    break;

                default:
                    input.handleUnknownField(number, this);
            }   
        }
    }


    /**
     * The three required fields are checked in field order, each just before it is written. Field
     * 4 is skipped when null instead of failing.
     */
    public void writeTo(Output output, ModificationRequest message) throws IOException
    {
        if(message.request == null)
            throw new UninitializedMessageException(message);
        output.writeObject(1, message.request, ModifyOrder.getSchema(), false);


        if(message.status == null)
            throw new UninitializedMessageException(message);
        // Writes the constant's number, so REJECTED goes out as 3.
        output.writeEnum(2, message.status.number, false);


        if(message.lastUpdate == null)
            throw new UninitializedMessageException(message);
        output.writeObject(3, message.lastUpdate, EventTimestamp.getSchema(), false);


        if(message.rejectReason != null)
            output.writeObject(4, message.rejectReason, ErrorInfo.getSchema(), false);

    }

    /**
     * Numbers outside 1 to 4 give null.
     */
    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "request";
            case 2: return "status";
            case 3: return "lastUpdate";
            case 4: return "rejectReason";
            default: return null;
        }
    }

    public int getFieldNumber(String name)
    {
        // Returns 0 for a name not in the map, for example "reason".
        final Integer number = __fieldMap.get(name);
        return number == null ? 0 : number.intValue();
    }

    private static final HashMap<String,Integer> __fieldMap = new HashMap<>();
    static
    {
        __fieldMap.put("request", 1);
        __fieldMap.put("status", 2);
        __fieldMap.put("lastUpdate", 3);
        __fieldMap.put("rejectReason", 4);
    }
    
}


    /**
     * Returns the shared Order instance, which doubles as the schema.
     */
    public static Schema<Order> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static Order getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    /**
     * Shared default and schema for Order. Mutating it through setters would affect every caller
     * of getSchema and getDefaultInstance.
     */
    static final Order DEFAULT_INSTANCE = new Order();
    
    /**
     * Bytes field 1. It is required, as is every field from here down to status.
     */
    private ByteString id;
    private ByteString currentModificationId;
    /**
     * Encoded as uint32 field 3, so the same signed-int caveat as Fill.position applies.
     */
    private Integer version;
    private String brokerUrl;
    private Originator originator;
    private BrokerAccount brokerAccount;
    private String account;
    private String instrument;
    private Side side;
    private OrderDuration duration;
    /**
     * Encoded as uint64 field 11. It is a Long so that null can mark it unset.
     */
    private Long placeTime;
    private EventTimestamp lastUpdate;
    private OrderType type;
    private Decimal quantity;
    private OrderStatus status;
    private String exchangeOrderId;
    private Decimal originalQuantity;
    private Decimal originalLimitPrice;
    private Decimal originalStopPrice;
    /**
     * Null on a new Order. After mergeFrom it is always an unmodifiable list, which is empty if no
     * field 20 was read.
     */
    private List<Fill> fills;
    private List<ModificationRequest> modificationRequests;
    /**
     * Every field from here to the end is optional and is written only when non-null.
     */
    private ByteString ocoGroup;
    private ByteString ifDoneParentId;
    /**
     * Encoded as uint64 field 24.
     */
    private Long lastEffectiveUpdateTime;
    private String counterpartyId;
    private String originalCounterpartyId;
    /**
     * Field 28. Number 27 has no field in this class, so mergeFrom sends it to handleUnknownField.
     */
    private ByteString parentOrderId;
    private String clientTag;
    private ExecutionPolicy executionPolicy;
    private Decimal originalPriceDistance;

    /**
     * Leaves every field, including both lists, null until a setter or mergeFrom fills them.
     */
    public Order()
    {
        
    }

    /**
     * Sets the fifteen fields that isInitialized requires. The optional fields and both lists stay
     * null.
     */
    public Order(
        ByteString id,
        ByteString currentModificationId,
        Integer version,
        String brokerUrl,
        Originator originator,
        BrokerAccount brokerAccount,
        String account,
        String instrument,
        Side side,
        OrderDuration duration,
        Long placeTime,
        EventTimestamp lastUpdate,
        OrderType type,
        Decimal quantity,
        OrderStatus status
    )
    {
        this.id = id;
        this.currentModificationId = currentModificationId;
        this.version = version;
        this.brokerUrl = brokerUrl;
        this.originator = originator;
        this.brokerAccount = brokerAccount;
        this.account = account;
        this.instrument = instrument;
        this.side = side;
        this.duration = duration;
        this.placeTime = placeTime;
        this.lastUpdate = lastUpdate;
        this.type = type;
        this.quantity = quantity;
        this.status = status;
    }

    // getters

    public String toString()
    {
        // Lists the fields in field-number order. The two lists print through List.toString, which
        // calls each element's toString.
        return "Order{"
            + "id=" + id
            + ", currentModificationId=" + currentModificationId
            + ", version=" + version
            + ", brokerUrl=" + brokerUrl
            + ", originator=" + originator
            + ", brokerAccount=" + brokerAccount
            + ", account=" + account
            + ", instrument=" + instrument
            + ", side=" + side
            + ", duration=" + duration
            + ", placeTime=" + placeTime
            + ", lastUpdate=" + lastUpdate
            + ", type=" + type
            + ", quantity=" + quantity
            + ", status=" + status
            + ", exchangeOrderId=" + exchangeOrderId
            + ", originalQuantity=" + originalQuantity
            + ", originalLimitPrice=" + originalLimitPrice
            + ", originalStopPrice=" + originalStopPrice
            + ", fills=" + fills
            + ", modificationRequests=" + modificationRequests
            + ", ocoGroup=" + ocoGroup
            + ", ifDoneParentId=" + ifDoneParentId
            + ", lastEffectiveUpdateTime=" + lastEffectiveUpdateTime
            + ", counterpartyId=" + counterpartyId
            + ", originalCounterpartyId=" + originalCounterpartyId
            + ", parentOrderId=" + parentOrderId
            + ", clientTag=" + clientTag
            + ", executionPolicy=" + executionPolicy
            + ", originalPriceDistance=" + originalPriceDistance
            + '}';
    }

    public  ByteString getId()
    {
        return id;
    }

    public Order setId(ByteString id)
    {
        this.id = id;
        return this;
    }
    public  ByteString getCurrentModificationId()
    {
        return currentModificationId;
    }

    public Order setCurrentModificationId(ByteString currentModificationId)
    {
        this.currentModificationId = currentModificationId;
        return this;
    }
    public  Integer getVersion()
    {
        return version;
    }

    public Order setVersion(Integer version)
    {
        this.version = version;
        return this;
    }
    public  String getBrokerUrl()
    {
        return brokerUrl;
    }

    public Order setBrokerUrl(String brokerUrl)
    {
        this.brokerUrl = brokerUrl;
        return this;
    }
    public  Originator getOriginator()
    {
        return originator;
    }

    public Order setOriginator(Originator originator)
    {
        this.originator = originator;
        return this;
    }
    public  BrokerAccount getBrokerAccount()
    {
        return brokerAccount;
    }

    public Order setBrokerAccount(BrokerAccount brokerAccount)
    {
        this.brokerAccount = brokerAccount;
        return this;
    }
    public  String getAccount()
    {
        return account;
    }

    public Order setAccount(String account)
    {
        this.account = account;
        return this;
    }
    public  String getInstrument()
    {
        return instrument;
    }

    public Order setInstrument(String instrument)
    {
        this.instrument = instrument;
        return this;
    }
    public  Side getSide()
    {
        return side;
    }

    public Order setSide(Side side)
    {
        this.side = side;
        return this;
    }
    public  OrderDuration getDuration()
    {
        return duration;
    }

    public Order setDuration(OrderDuration duration)
    {
        this.duration = duration;
        return this;
    }
    public  Long getPlaceTime()
    {
        return placeTime;
    }

    public Order setPlaceTime(Long placeTime)
    {
        this.placeTime = placeTime;
        return this;
    }
    public  EventTimestamp getLastUpdate()
    {
        return lastUpdate;
    }

    public Order setLastUpdate(EventTimestamp lastUpdate)
    {
        this.lastUpdate = lastUpdate;
        return this;
    }
    public  OrderType getType()
    {
        return type;
    }

    public Order setType(OrderType type)
    {
        this.type = type;
        return this;
    }
    public  Decimal getQuantity()
    {
        return quantity;
    }

    public Order setQuantity(Decimal quantity)
    {
        this.quantity = quantity;
        return this;
    }
    public  OrderStatus getStatus()
    {
        return status;
    }

    public Order setStatus(OrderStatus status)
    {
        this.status = status;
        return this;
    }
    public  String getExchangeOrderId()
    {
        return exchangeOrderId;
    }

    public Order setExchangeOrderId(String exchangeOrderId)
    {
        this.exchangeOrderId = exchangeOrderId;
        return this;
    }
    public  Decimal getOriginalQuantity()
    {
        return originalQuantity;
    }

    public Order setOriginalQuantity(Decimal originalQuantity)
    {
        this.originalQuantity = originalQuantity;
        return this;
    }
    public  Decimal getOriginalLimitPrice()
    {
        return originalLimitPrice;
    }

    public Order setOriginalLimitPrice(Decimal originalLimitPrice)
    {
        this.originalLimitPrice = originalLimitPrice;
        return this;
    }
    public  Decimal getOriginalStopPrice()
    {
        return originalStopPrice;
    }

    public Order setOriginalStopPrice(Decimal originalStopPrice)
    {
        this.originalStopPrice = originalStopPrice;
        return this;
    }
    // list getters

    public  List<Fill> getFillsList()
    {
        // Returns the stored list itself, not a copy. For a decoded Order it is unmodifiable; for
        // one built with addFills it is the live ArrayList.
        return fills;
    }

    public Order setFillsList(List<Fill> fills)
    {
        // Stores the caller's list as it is, so later changes to that list show up here and in
        // writeTo.
        this.fills = fills;
        return this;
    }

    public Fill getFills(int index)
    {
        // Returns null when no list exists, but an index outside an existing list throws
        // IndexOutOfBoundsException from List.get.
        return fills == null ? null : fills.get(index);
    }

    public int getFillsCount()
    {
        // Treats a null list as empty, so a new Order gives 0.
        return fills == null ? 0 : fills.size();
    }

    /**
     * Creates an ArrayList on first use. On a decoded Order the list is unmodifiable, so add
     * throws UnsupportedOperationException unless setFillsList first installed a mutable list.
     */
    public Order addFills(Fill fills)
    {
        if(this.fills == null)
            this.fills = new ArrayList<>();
        this.fills.add(fills);
        return this;
    }

    // list getters

    public  List<ModificationRequest> getModificationRequestsList()
    {
        // Returns the stored list, which is unmodifiable after mergeFrom.
        return modificationRequests;
    }

    public Order setModificationRequestsList(List<ModificationRequest> modificationRequests)
    {
        this.modificationRequests = modificationRequests;
        return this;
    }

    public ModificationRequest getModificationRequests(int index)
    {
        // Returns null when no list exists, and otherwise List.get applies its usual index bounds.
        return modificationRequests == null ? null : modificationRequests.get(index);
    }

    public int getModificationRequestsCount()
    {
        // A null list counts as 0 requests.
        return modificationRequests == null ? 0 : modificationRequests.size();
    }

    /**
     * Same rule as addFills: it works on a list this object created or one passed to
     * setModificationRequestsList, but not on the unmodifiable list left by mergeFrom.
     */
    public Order addModificationRequests(ModificationRequest modificationRequests)
    {
        if(this.modificationRequests == null)
            this.modificationRequests = new ArrayList<>();
        this.modificationRequests.add(modificationRequests);
        return this;
    }

    public  ByteString getOcoGroup()
    {
        return ocoGroup;
    }

    public Order setOcoGroup(ByteString ocoGroup)
    {
        this.ocoGroup = ocoGroup;
        return this;
    }
    public  ByteString getIfDoneParentId()
    {
        return ifDoneParentId;
    }

    public Order setIfDoneParentId(ByteString ifDoneParentId)
    {
        this.ifDoneParentId = ifDoneParentId;
        return this;
    }
    public  Long getLastEffectiveUpdateTime()
    {
        return lastEffectiveUpdateTime;
    }

    public Order setLastEffectiveUpdateTime(Long lastEffectiveUpdateTime)
    {
        this.lastEffectiveUpdateTime = lastEffectiveUpdateTime;
        return this;
    }
    public  String getCounterpartyId()
    {
        return counterpartyId;
    }

    public Order setCounterpartyId(String counterpartyId)
    {
        this.counterpartyId = counterpartyId;
        return this;
    }
    public  String getOriginalCounterpartyId()
    {
        return originalCounterpartyId;
    }

    public Order setOriginalCounterpartyId(String originalCounterpartyId)
    {
        this.originalCounterpartyId = originalCounterpartyId;
        return this;
    }
    public  ByteString getParentOrderId()
    {
        return parentOrderId;
    }

    public Order setParentOrderId(ByteString parentOrderId)
    {
        this.parentOrderId = parentOrderId;
        return this;
    }
    public  String getClientTag()
    {
        return clientTag;
    }

    public Order setClientTag(String clientTag)
    {
        this.clientTag = clientTag;
        return this;
    }
    public  ExecutionPolicy getExecutionPolicy()
    {
        return executionPolicy;
    }

    public Order setExecutionPolicy(ExecutionPolicy executionPolicy)
    {
        this.executionPolicy = executionPolicy;
        return this;
    }
    public  Decimal getOriginalPriceDistance()
    {
        return originalPriceDistance;
    }

    public Order setOriginalPriceDistance(Decimal originalPriceDistance)
    {
        this.originalPriceDistance = originalPriceDistance;
        return this;
    }
    // java serialization

    public void readExternal(ObjectInput in) throws IOException
    {
        // Merges through mergeFrom, which wraps fills and modificationRequests in unmodifiable
        // lists when it ends.
        GraphIOUtil.mergeDelimitedFrom(in, this, this);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Writes through writeTo, so any of the fifteen required fields being null makes
        // serialization throw.
        GraphIOUtil.writeDelimitedTo(out, this, this);
    }

    // message method

    public Schema<Order> cachedSchema()
    {
        // Gives the library the shared schema without a lookup.
        return DEFAULT_INSTANCE;
    }

    // schema methods

    public Order newMessage()
    {
        // Empty Order with null lists. The library uses it when mergeObject receives null.
        return new Order();
    }

    public Class<Order> typeClass()
    {
        return Order.class;
    }

    public String messageName()
    {
        return Order.class.getSimpleName();
    }

    public String messageFullName()
    {
        // Returns the binary class name, eu.milaren.orderdb.proto.client.Order.
        return Order.class.getName();
    }

    /**
     * Checks fields 1 to 15 only. Neither the lists nor the optional fields affect the result.
     */
    public boolean isInitialized(Order message)
    {
        return 
            message.id != null
            && message.currentModificationId != null
            && message.version != null
            && message.brokerUrl != null
            && message.originator != null
            && message.brokerAccount != null
            && message.account != null
            && message.instrument != null
            && message.side != null
            && message.duration != null
            && message.placeTime != null
            && message.lastUpdate != null
            && message.type != null
            && message.quantity != null
            && message.status != null
            ;
    }

    /**
     * Loops on readFieldNumber until it yields 0. Strings, bytes and numbers overwrite their
     * fields, nested objects merge into existing values, and fields 20 and 21 append one element
     * per occurrence.
     */
    public void mergeFrom(Input input, Order message) throws IOException
    {
        // The finally block runs whether the loop returns or throws, so both lists end up wrapped
        // even after a failed read.
        try {
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    // readBytes gives a ByteString that replaces any earlier id.
                    message.id = input.readBytes();
                    break;

                case 2:
                    message.currentModificationId = input.readBytes();
                    break;

                case 3:
                    // uint32 read into an int and boxed into the Integer field.
                    message.version = input.readUInt32();
                    break;

                case 4:
                    message.brokerUrl = input.readString();
                    break;

                case 5:
                    message.originator = input.mergeObject(message.originator, Originator.getSchema());
                    break;

                case 6:
                    message.brokerAccount = input.mergeObject(message.brokerAccount, BrokerAccount.getSchema());
                    break;

                case 7:
                    message.account = input.readString();
                    break;

                case 8:
                    message.instrument = input.readString();
                    break;

                case 9:
                    // readEnum returns the raw wire number, and Side.valueOf converts it to the
                    // field's type.
                    message.side = Side.valueOf(input.readEnum());
                    break;

                case 10:
                    message.duration = input.mergeObject(message.duration, OrderDuration.getSchema());
                    break;

                case 11:
                    // uint64 read into a long and boxed into the Long field.
                    message.placeTime = input.readUInt64();
                    break;

                case 12:
                    message.lastUpdate = input.mergeObject(message.lastUpdate, EventTimestamp.getSchema());
                    break;

                case 13:
                    // type and status are decoded as nested messages through their own schemas,
                    // not as enum numbers.
                    message.type = input.mergeObject(message.type, OrderType.getSchema());
                    break;

                case 14:
                    message.quantity = input.mergeObject(message.quantity, Decimal.getSchema());
                    break;

                case 15:
                    message.status = input.mergeObject(message.status, OrderStatus.getSchema());
                    break;

                case 16:
                    message.exchangeOrderId = input.readString();
                    break;

                case 17:
                    message.originalQuantity = input.mergeObject(message.originalQuantity, Decimal.getSchema());
                    break;

                case 18:
                    message.originalLimitPrice = input.mergeObject(message.originalLimitPrice, Decimal.getSchema());
                    break;

                case 19:
                    message.originalStopPrice = input.mergeObject(message.originalStopPrice, Decimal.getSchema());
                    break;

                case 20:
                    // Creates the list when the first field 20 arrives. mergeFrom should run on a
                    // fresh Order, because a list already wrapped by an earlier mergeFrom would
                    // reject this add.
                    if(message.fills == null)
                        message.fills = new ArrayList<>();
                    // Passing null makes mergeObject build a new Fill for each occurrence instead
                    // of merging into the previous one.
                    message.fills.add(input.mergeObject(null, Fill.getSchema()));
                    break;

                case 21:
                    if(message.modificationRequests == null)
                        message.modificationRequests = new ArrayList<>();
                    // Each field 21 likewise becomes its own new ModificationRequest appended in
                    // stream order.
                    message.modificationRequests.add(input.mergeObject(null, ModificationRequest.getSchema()));
                    break;

                case 22:
                    message.ocoGroup = input.readBytes();
                    break;

                case 23:
                    message.ifDoneParentId = input.readBytes();
                    break;

                case 24:
                    message.lastEffectiveUpdateTime = input.readUInt64();
                    break;

                case 25:
                    message.counterpartyId = input.readString();
                    break;

                case 26:
                    message.originalCounterpartyId = input.readString();
                    break;

                // Number 27 has no case here, so it falls through to default.
                case 28:
                    message.parentOrderId = input.readBytes();
                    break;

                case 29:
                    message.clientTag = input.readString();
                    break;

                case 30:
                    message.executionPolicy = input.mergeObject(message.executionPolicy, ExecutionPolicy.getSchema());
                    break;

                case 31:
                    message.originalPriceDistance = input.mergeObject(message.originalPriceDistance, Decimal.getSchema());
                    break;

                default:
                    // Unknown numbers go to the library and are not stored on the Order.
                    input.handleUnknownField(number, this);
            }   
        }
        } finally {
            // Wraps whatever list was built, or substitutes the shared empty list, so getFillsList
            // never returns null after a decode. Two field 20 entries give an unmodifiable list of
            // size 2, and none give size 0.
            if(message.fills != null)
                message.fills = Collections.unmodifiableList(message.fills);
            else
                message.fills = Collections.emptyList();
            // Applies the same wrapping to modificationRequests, with Collections.emptyList when
            // field 21 never appeared.
            if(message.modificationRequests != null)
                message.modificationRequests = Collections.unmodifiableList(message.modificationRequests);
            else
                message.modificationRequests = Collections.emptyList();
        }
    }


    /**
     * Writes fields in ascending number order. Fields 1 to 15 throw UninitializedMessageException
     * when null, each checked right before its write, so output may already hold earlier fields
     * when it throws. Fields 16 and up are skipped when null.
     */
    public void writeTo(Output output, Order message) throws IOException
    {
        if(message.id == null)
            throw new UninitializedMessageException(message);
        output.writeBytes(1, message.id, false);


        if(message.currentModificationId == null)
            throw new UninitializedMessageException(message);
        output.writeBytes(2, message.currentModificationId, false);


        if(message.version == null)
            throw new UninitializedMessageException(message);
        output.writeUInt32(3, message.version, false);


        if(message.brokerUrl == null)
            throw new UninitializedMessageException(message);
        output.writeString(4, message.brokerUrl, false);


        if(message.originator == null)
            throw new UninitializedMessageException(message);
        output.writeObject(5, message.originator, Originator.getSchema(), false);


        if(message.brokerAccount == null)
            throw new UninitializedMessageException(message);
        output.writeObject(6, message.brokerAccount, BrokerAccount.getSchema(), false);


        if(message.account == null)
            throw new UninitializedMessageException(message);
        output.writeString(7, message.account, false);


        if(message.instrument == null)
            throw new UninitializedMessageException(message);
        output.writeString(8, message.instrument, false);


        if(message.side == null)
            throw new UninitializedMessageException(message);
        // Writes the constant's number field, not its ordinal, as an enum value.
        output.writeEnum(9, message.side.number, false);


        if(message.duration == null)
            throw new UninitializedMessageException(message);
        output.writeObject(10, message.duration, OrderDuration.getSchema(), false);


        if(message.placeTime == null)
            throw new UninitializedMessageException(message);
        output.writeUInt64(11, message.placeTime, false);


        if(message.lastUpdate == null)
            throw new UninitializedMessageException(message);
        output.writeObject(12, message.lastUpdate, EventTimestamp.getSchema(), false);


        if(message.type == null)
            throw new UninitializedMessageException(message);
        output.writeObject(13, message.type, OrderType.getSchema(), false);


        if(message.quantity == null)
            throw new UninitializedMessageException(message);
        output.writeObject(14, message.quantity, Decimal.getSchema(), false);


        if(message.status == null)
            throw new UninitializedMessageException(message);
        // status is written as a nested message with OrderStatus's schema, which matches how
        // mergeFrom reads field 15.
        output.writeObject(15, message.status, OrderStatus.getSchema(), false);


        if(message.exchangeOrderId != null)
            output.writeString(16, message.exchangeOrderId, false);


        if(message.originalQuantity != null)
            output.writeObject(17, message.originalQuantity, Decimal.getSchema(), false);


        if(message.originalLimitPrice != null)
            output.writeObject(18, message.originalLimitPrice, Decimal.getSchema(), false);


        if(message.originalStopPrice != null)
            output.writeObject(19, message.originalStopPrice, Decimal.getSchema(), false);


        // Each element goes out as its own field 20 with the repeated flag set to true. Null
        // elements are skipped, and a null or empty list writes nothing, so [f1, null, f2] writes
        // two entries.
        if(message.fills != null)
        {
            for(Fill fills : message.fills)
            {
                if(fills != null)
                    output.writeObject(20, fills, Fill.getSchema(), true);
            }
        }


        // Works the same way for field 21: one entry per non-null request, in list order.
        if(message.modificationRequests != null)
        {
            for(ModificationRequest modificationRequests : message.modificationRequests)
            {
                if(modificationRequests != null)
                    output.writeObject(21, modificationRequests, ModificationRequest.getSchema(), true);
            }
        }


        if(message.ocoGroup != null)
            output.writeBytes(22, message.ocoGroup, false);


        if(message.ifDoneParentId != null)
            output.writeBytes(23, message.ifDoneParentId, false);


        if(message.lastEffectiveUpdateTime != null)
            output.writeUInt64(24, message.lastEffectiveUpdateTime, false);


        if(message.counterpartyId != null)
            output.writeString(25, message.counterpartyId, false);


        if(message.originalCounterpartyId != null)
            output.writeString(26, message.originalCounterpartyId, false);


        // Writes field 28 directly after 26, because number 27 has no field here.
        if(message.parentOrderId != null)
            output.writeBytes(28, message.parentOrderId, false);


        if(message.clientTag != null)
            output.writeString(29, message.clientTag, false);


        if(message.executionPolicy != null)
            output.writeObject(30, message.executionPolicy, ExecutionPolicy.getSchema(), false);


        if(message.originalPriceDistance != null)
            output.writeObject(31, message.originalPriceDistance, Decimal.getSchema(), false);

    }

    /**
     * Maps 1 to 26 and 28 to 31 to field names, while 27 and any other number give null.
     */
    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "id";
            case 2: return "currentModificationId";
            case 3: return "version";
            case 4: return "brokerUrl";
            case 5: return "originator";
            case 6: return "brokerAccount";
            case 7: return "account";
            case 8: return "instrument";
            case 9: return "side";
            case 10: return "duration";
            case 11: return "placeTime";
            case 12: return "lastUpdate";
            case 13: return "type";
            case 14: return "quantity";
            case 15: return "status";
            case 16: return "exchangeOrderId";
            case 17: return "originalQuantity";
            case 18: return "originalLimitPrice";
            case 19: return "originalStopPrice";
            case 20: return "fills";
            case 21: return "modificationRequests";
            case 22: return "ocoGroup";
            case 23: return "ifDoneParentId";
            case 24: return "lastEffectiveUpdateTime";
            case 25: return "counterpartyId";
            case 26: return "originalCounterpartyId";
            case 28: return "parentOrderId";
            case 29: return "clientTag";
            case 30: return "executionPolicy";
            case 31: return "originalPriceDistance";
            default: return null;
        }
    }

    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        // Gives 0 for any name not in the map, for example "fill" instead of "fills".
        return number == null ? 0 : number.intValue();
    }

    /**
     * Built once by the static block and only read afterwards. Its keys must stay in step with
     * getFieldName and the mergeFrom cases, and 27 has no entry.
     */
    private static final HashMap<String,Integer> __fieldMap = new HashMap<>();
    static
    {
        __fieldMap.put("id", 1);
        __fieldMap.put("currentModificationId", 2);
        __fieldMap.put("version", 3);
        __fieldMap.put("brokerUrl", 4);
        __fieldMap.put("originator", 5);
        __fieldMap.put("brokerAccount", 6);
        __fieldMap.put("account", 7);
        __fieldMap.put("instrument", 8);
        __fieldMap.put("side", 9);
        __fieldMap.put("duration", 10);
        __fieldMap.put("placeTime", 11);
        __fieldMap.put("lastUpdate", 12);
        __fieldMap.put("type", 13);
        __fieldMap.put("quantity", 14);
        __fieldMap.put("status", 15);
        __fieldMap.put("exchangeOrderId", 16);
        __fieldMap.put("originalQuantity", 17);
        __fieldMap.put("originalLimitPrice", 18);
        __fieldMap.put("originalStopPrice", 19);
        __fieldMap.put("fills", 20);
        __fieldMap.put("modificationRequests", 21);
        __fieldMap.put("ocoGroup", 22);
        __fieldMap.put("ifDoneParentId", 23);
        __fieldMap.put("lastEffectiveUpdateTime", 24);
        __fieldMap.put("counterpartyId", 25);
        __fieldMap.put("originalCounterpartyId", 26);
        __fieldMap.put("parentOrderId", 28);
        __fieldMap.put("clientTag", 29);
        __fieldMap.put("executionPolicy", 30);
        __fieldMap.put("originalPriceDistance", 31);
    }
    
}
