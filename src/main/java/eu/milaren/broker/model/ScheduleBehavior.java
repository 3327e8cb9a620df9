/*
 * Three schedule-handling choices: always place, delay, or reject.
 */
package eu.milaren.broker.model;

public enum ScheduleBehavior {
    AlwaysPlace(),
    Delay(),
    Reject()
}
