/*
 * Describes an error as a protostuff message: an optional category (Group), an optional specific
 * reason (Code), and two required texts, clientMessage and internalMessage. The class is its own
 * Schema via DEFAULT_INSTANCE. writeTo and mergeFrom agree on field numbers 1 to 4, and
 * readExternal and writeExternal reuse them for Java serialization as a length-delimited stream.
 * Both nested enums carry explicit wire numbers and a valueOf lookup that returns null for numbers
 * they do not define. The getters for group and code substitute the OTHER constants when nothing
 * was set or decoded.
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

public final class ErrorInfo 
    implements Externalizable, Message<ErrorInfo>, Schema<ErrorInfo> {

    public static Schema<ErrorInfo> getSchema()
    {
        return DEFAULT_INSTANCE;
    }

    public static ErrorInfo getDefaultInstance()
    {
        return DEFAULT_INSTANCE;
    }

    static final ErrorInfo DEFAULT_INSTANCE = new ErrorInfo();
    

    
    
    /**
     * Wire numbers 1 to 5 come from the constructor arguments, not from ordinals. GROUP_OTHER
     * encodes as 1 although its ordinal is 0.
     */
    public enum Group implements EnumLite<Group>
    {
        GROUP_OTHER(1),
        MILAREN_GENERAL(2),
        MILAREN_ORDER_CHECK(3),
        MILAREN_RISK_CHECK(4),
        COUNTERPARTY(5);
        
        public final int number;
        private Group (int number)
        {
            this.number = number;
        }
        
        public int getNumber()
        {
            return number;
        }

        /**
         * Unknown numbers return null, e.g. valueOf(0) or valueOf(6). mergeFrom then stores null,
         * and getGroup reports GROUP_OTHER.
         */
        public static Group valueOf(int number)
        {
            switch(number)
            {
                case 1: return GROUP_OTHER;
                case 2: return MILAREN_GENERAL;
                case 3: return MILAREN_ORDER_CHECK;
                case 4: return MILAREN_RISK_CHECK;
                case 5: return COUNTERPARTY;
                default: return null;
            }
        }
    }

    
    
    /**
     * Declaration order differs from wire order: NO_MATCHING_ROUTES is declared after
     * INVALID_PRICE but is number 27, and ORDER_DURATION_TEMPORARILY_UNAVAILABLE is 28. So
     * ordinal() cannot stand in for number.
     */
    public enum Code implements EnumLite<Code>
    {
        CODE_OTHER(1),
        BROKER_OFFLINE(2),
        ORDER_MISSING_AT_GW(3),
        MAINTENANCE(4),
        TIME_OUT_OF_SYNC(5),
        INVALID_INSTRUMENT(6),
        INVALID_ACCOUNT(7),
        UNSUPPORTED_ORDER_TYPE(8),
        UNSUPPORTED_DURATION(9),
        INVALID_QUANTITY(10),
        INVALID_LOT_SIZE(11),
        INVALID_PRICE(12),
        NO_MATCHING_ROUTES(27),
        DATA_MISSING(13),
        INSUFFICIENT_PERMISSIONS(14),
        SHORTING_NOT_ALLOWED(15),
        CLOSE_ONLY_ORDERS(16),
        MANUAL_LIMIT_BREACH(17),
        INSUFFICIENT_FREE_MONEY(18),
        TOO_MANY_ACTIVE_ORDERS(19),
        QUANTITY_OUTSIDE_LIMITS(20),
        PRICE_OUTSIDE_LIMITS(21),
        TRADING_TEMPORARILY_UNAVAILABLE(22),
        ORDER_TYPE_TEMPORARILY_UNAVAILABLE(23),
        ORDER_DURATION_TEMPORARILY_UNAVAILABLE(28),
        MARKET_CLOSED(24),
        UNABLE_TO_MODIFY(25),
        UNSUPPORTED_MODIFICATION_ACTION(26),
        PREREQUISITE_FAILED(29),
        DUPLICATE_ORDER_ID(30),
        RATE_LIMIT_EXCEEDED(31),
        INSTRUMENT_EXPIRED(32),
        INVALID_STOP_PRICE(33),
        BREACHED_CP_LIMITS(34);

        /**
         * Numbers are unique across constants and cover 1 to 34 without gaps. A new constant needs
         * a matching case in valueOf.
         */
        public final int number;
        private Code (int number)
        {
            this.number = number;
        }
        
        public int getNumber()
        {
            return number;
        }

        /**
         * The switch is keyed by number, so its cases run in numeric order, unlike the
         * declarations. For example, valueOf(27) returns NO_MATCHING_ROUTES and valueOf(35)
         * returns null.
         */
        public static Code valueOf(int number)
        {
            switch(number)
            {
                case 1: return CODE_OTHER;
                case 2: return BROKER_OFFLINE;
                case 3: return ORDER_MISSING_AT_GW;
                case 4: return MAINTENANCE;
                case 5: return TIME_OUT_OF_SYNC;
                case 6: return INVALID_INSTRUMENT;
                case 7: return INVALID_ACCOUNT;
                case 8: return UNSUPPORTED_ORDER_TYPE;
                case 9: return UNSUPPORTED_DURATION;
                case 10: return INVALID_QUANTITY;
                case 11: return INVALID_LOT_SIZE;
                case 12: return INVALID_PRICE;
                case 13: return DATA_MISSING;
                case 14: return INSUFFICIENT_PERMISSIONS;
                case 15: return SHORTING_NOT_ALLOWED;
                case 16: return CLOSE_ONLY_ORDERS;
                case 17: return MANUAL_LIMIT_BREACH;
                case 18: return INSUFFICIENT_FREE_MONEY;
                case 19: return TOO_MANY_ACTIVE_ORDERS;
                case 20: return QUANTITY_OUTSIDE_LIMITS;
                case 21: return PRICE_OUTSIDE_LIMITS;
                case 22: return TRADING_TEMPORARILY_UNAVAILABLE;
                case 23: return ORDER_TYPE_TEMPORARILY_UNAVAILABLE;
                case 24: return MARKET_CLOSED;
                case 25: return UNABLE_TO_MODIFY;
                case 26: return UNSUPPORTED_MODIFICATION_ACTION;
                case 27: return NO_MATCHING_ROUTES;
                case 28: return ORDER_DURATION_TEMPORARILY_UNAVAILABLE;
                case 29: return PREREQUISITE_FAILED;
                case 30: return DUPLICATE_ORDER_ID;
                case 31: return RATE_LIMIT_EXCEEDED;
                case 32: return INSTRUMENT_EXPIRED;
                case 33: return INVALID_STOP_PRICE;
                case 34: return BREACHED_CP_LIMITS;
                default: return null;
            }
        }
    }

    
    
    private Group group;
    private Code code;
    private String clientMessage;
    private String internalMessage;

    /**
     * Externalizable needs this no-argument constructor and newMessage uses it. The result is not
     * initialized until both texts are set.
     */
    public ErrorInfo()
    {
        
    }
    
    // constructor
    
    public ErrorInfo(String clientMessage, String internalMessage)
    {
        // Sets only the two required texts; group and code stay null and read back as the OTHER
        // defaults.
        this.clientMessage = clientMessage;
        this.internalMessage = internalMessage;
    }
    
    // getters and setters

    @Override
    public String toString()
    {
        return "ErrorInfo{" +
               "group=" + group +
               ", code=" + code +
               ", clientMessage=" + clientMessage +
               ", internalMessage=" + internalMessage +
               '}';
    }

    // group

    public Group getGroup()
    {
        // Null is reported as GROUP_OTHER, whether the group was never set or was decoded from an
        // unknown number, so callers never see null. writeTo does not write this default.
        return group == null ? Group.GROUP_OTHER : group;
    }

    public ErrorInfo setGroup(Group group)
    {
        this.group = group;
        return this;
    }

    // code

    public Code getCode()
    {
        // Same defaulting as getGroup: a missing or unrecognised code reads as CODE_OTHER, e.g. a
        // decoded code 99 gives CODE_OTHER.
        return code == null ? Code.CODE_OTHER : code;
    }

    public ErrorInfo setCode(Code code)
    {
        this.code = code;
        return this;
    }

    // clientMessage

    public String getClientMessage()
    {
        return clientMessage;
    }

    public ErrorInfo setClientMessage(String clientMessage)
    {
        this.clientMessage = clientMessage;
        return this;
    }

    // internalMessage

    public String getInternalMessage()
    {
        return internalMessage;
    }

    public ErrorInfo setInternalMessage(String internalMessage)
    {
        this.internalMessage = internalMessage;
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

    public Schema<ErrorInfo> cachedSchema()
    {
        return DEFAULT_INSTANCE;
    }

    // schema methods

    public ErrorInfo newMessage()
    {
        return new ErrorInfo();
    }

    public Class<ErrorInfo> typeClass()
    {
        return ErrorInfo.class;
    }

    public String messageName()
    {
        return ErrorInfo.class.getSimpleName();
    }

    public String messageFullName()
    {
        return ErrorInfo.class.getName();
    }

    public boolean isInitialized(ErrorInfo message)
    {
        // Both texts are required; group and code are optional and do not affect initialization.
        return message.clientMessage != null && message.internalMessage != null;
    }

    public void mergeFrom(Input input, ErrorInfo message) throws IOException
    {
        // The loop ends when readFieldNumber returns 0, the end-of-message marker. A field that
        // appears more than once overwrites its earlier value.
        for(int number = input.readFieldNumber(this);; number = input.readFieldNumber(this))
        {
            switch(number)
            {
                case 0:
                    return;
                case 1:
                    // Unknown enum numbers become null here rather than failing the read, and
                    // getGroup then reports them as GROUP_OTHER.
                    message.group = Group.valueOf(input.readEnum());
                    break;
                case 2:
                    message.code = Code.valueOf(input.readEnum());
                    break;
                case 3:
                    message.clientMessage = input.readString();
                    break;
                case 4:
                    message.internalMessage = input.readString();
                    break;
                default:
                    // Unrecognised field numbers go to the input's unknown-field handling, and the
                    // loop continues with the next tag.
                    input.handleUnknownField(number, this);
            }   
        }
    }


    public void writeTo(Output output, ErrorInfo message) throws IOException
    {
        // Optional enums are written as their wire numbers only when set. An unset group is absent
        // on the wire rather than encoded as GROUP_OTHER.
        if(message.group != null)
            output.writeEnum(1, message.group.number, false);

        if(message.code != null)
            output.writeEnum(2, message.code.number, false);

        // The required-field checks sit between writes, so group and code may already be in the
        // output when a missing clientMessage throws.
        if(message.clientMessage == null)
            throw new UninitializedMessageException(message);
        
        output.writeString(3, message.clientMessage, false);

        // internalMessage is checked only after clientMessage has been written, so a missing one
        // throws with fields 1 to 3 already in the output.
        if(message.internalMessage == null)
            throw new UninitializedMessageException(message);
        
        output.writeString(4, message.internalMessage, false);

    }

    public String getFieldName(int number)
    {
        switch(number)
        {
            case 1: return "group";
            case 2: return "code";
            case 3: return "clientMessage";
            case 4: return "internalMessage";
            default: return null;
        }
    }

    public int getFieldNumber(String name)
    {
        final Integer number = __fieldMap.get(name);
        // Unknown names give 0, which is never a field number here.
        return number == null ? 0 : number.intValue();
    }

    /**
     * Name-to-number index matching getFieldName and the numbers in mergeFrom and writeTo; all
     * three must change together.
     */
    private static final HashMap<String,Integer> __fieldMap = new HashMap<String,Integer>();
    static
    {

        __fieldMap.put("group", 1);
        __fieldMap.put("code", 2);
        __fieldMap.put("clientMessage", 3);
        __fieldMap.put("internalMessage", 4);
    }
    
}
