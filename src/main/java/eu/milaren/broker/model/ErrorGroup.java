/*
 * Five error categories, from general and check failures to counterparty errors.
 */
package eu.milaren.broker.model;

public enum ErrorGroup {
    Other,
    MilarenGeneral,
    MilarenOrderCheck,
    MilarenRiskCheck,
    Counterparty
}
