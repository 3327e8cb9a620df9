/*
 * Lists the reasons an order can be rejected. Each constant holds one fixed text, set through the
 * constructor, and callers read that text back through clientMessage or defaultMessage, which
 * currently return the same string.
 */
package eu.milaren.broker.model;

/**
 * Each constant is paired with an ErrorInfo.Code in broker/proto/Conversions.scala: a new one needs a pair there.
 */
public enum ErrorCode {
    /**
     * Other carries the same text as UNSAFE_CLIENT_REJECT, so a generic reject and a reject whose
     * reason is hidden read identically to the client.
     */
    Other("Order rejected"),
    BrokerOffline("Broker is offline"),
    OrderMissingAtGateway("Order is missing at the gateway"),
    Maintenance("Broker is under maintenance"),
    TimeOutOfSync("Time is out of sync"),
    InvalidInstrument("Invalid instrument"),
    InvalidAccount("Invalid account"),
    UnsupportedOrderType("Unsupported order type"),
    UnsupportedDuration("Unsupported order duration"),
    InvalidQuantity("Invalid quantity"),
    InvalidLotSize("Invalid lot size"),
    InvalidPrice("Invalid price"),
    NoMatchingRoutes("No matching routes"),
    DataMissing("Data is missing"),
    InsufficientPermissions("Insufficient permissions"),
    ShortingNotAllowed("Shorting is not allowed"),
    CloseOnlyOrders("Only closing orders are allowed"),
    ManualLimitBreach("Manual limit breached"),
    InsufficientFreeMoney("Insufficient free money"),
    TooManyActiveOrders("Too many active orders"),
    QuantityOutsideLimits("Quantity is outside limits"),
    PriceOutsideLimits("Price is outside limits"),
    TradingTemporarilyUnavailable("Trading is temporarily unavailable"),
    OrderTypeTemporarilyUnavailable("Order type is temporarily unavailable"),
    OrderDurationTemporarilyUnavailable("Order duration is temporarily unavailable"),
    MarketClosed("Market is closed"),
    UnableToModify("Unable to modify the order"),
    UnsupportedModificationAction("Unsupported modification action"),
    PrerequisiteFailed("Prerequisite failed"),
    DuplicateOrderId("Duplicate order id"),
    RateLimitExceeded("Rate limit exceeded"),
    InstrumentExpired("Instrument has expired"),
    InvalidStopPrice("Invalid stop price"),
    BreachedCpLimits("Counterparty limits breached");

    /** The client message of a reject whose reason must not be shown to the client. */
    public static final String UNSAFE_CLIENT_REJECT = "Order rejected";

    /**
     * Holds the single text for each constant, and both accessors read this field, so editing a
     * constant's text changes what clients see and the default message alike.
     */
    private final String message;

    ErrorCode(String message) {
        this.message = message;
    }

    /**
     * Returns the same string as defaultMessage, because no separate client text is kept for each
     * constant.
     */
    public String clientMessage() {
        return message;
    }

    /**
     * Identical to clientMessage; both return the message given at construction.
     */
    public String defaultMessage() {
        return message;
    }
}
