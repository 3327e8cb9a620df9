/*
 * Enumerates channels through which an order may arrive, including Other.
 */
package eu.milaren.broker.model;

public enum OrderSource {
    Other, ATP, FIX, Robots, Counter, Excel, Web, Mobile, Http
}
