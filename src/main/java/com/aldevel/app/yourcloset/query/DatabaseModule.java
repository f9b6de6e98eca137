/*
 * An empty module type, passed to each database factory's create().
 */
package com.aldevel.app.yourcloset.query;

public final class DatabaseModule {
}
