/*
 * Stand-in for the terminal SDK's command response: what the terminal answers to a command.
 */
package com.newland.mtypex.command;

public interface CommandResponse {
}
