package eu.milaren.broker.model;

/**
 * Paired with the wire's Side BUY and SELL in broker/proto/Conversions.scala.
 */
public enum Side {
    Buy, Sell
}
