/*
 * Tests that SystemPropertyKeeper.reset returns a Properties object to its state at construction.
 * Each test uses a private Properties instance, so the JVM's system properties are untouched. The
 * cases are an empty set, a set with no changes, and a set backed by defaults.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.Ecn4TestCase;

import java.util.Properties;

import org.testng.annotations.Test;

@Test(groups = "core")
public class SystemPropertyKeeperSaTestSuite extends Ecn4TestCase {

  @Test
  public void testResetEmpty() {
    final Properties properties = new Properties();
    final SystemPropertyKeeper keeper = new SystemPropertyKeeper(properties);
    keeper.reset();
    assertTrue(properties.isEmpty());
  }

  @Test
  public void testResetWithoutChange() {
    final Properties properties = new Properties();
    properties.setProperty("key", "value");
    final SystemPropertyKeeper keeper = new SystemPropertyKeeper(properties);
    keeper.reset();
    assertEquals(1, properties.size());
    assertEquals("value", properties.getProperty("key"));
  }

  /**
   * enabled = false makes TestNG skip this test, so none of its assertions run.
   */
  @Test(enabled = false)
  public void notAtestResetWithChanges() {
    final Properties properties = new Properties();
    properties.setProperty("key", "value");
    properties.setProperty("deleted", "deleted value");

    final SystemPropertyKeeper keeper = new SystemPropertyKeeper(properties);

    properties.setProperty("key", "changed value");
    properties.setProperty("inserted", "inserted value");

    keeper.reset();
    assertEquals(2, properties.size());
    assertEquals("value", properties.getProperty("key"));
    assertEquals("deleted value", properties.getProperty("deleted"));
  }

  @Test
  public void testResetWithDefaultProperties() {
    final Properties defaultProperties = new Properties();
    defaultProperties.setProperty("default key", "default value");
    // The defaults table is separate from the entries, so the keeper's copy and size() see only
    // "key", not "default key".
    final Properties properties = new Properties(defaultProperties);
    properties.setProperty("key", "value");
    final SystemPropertyKeeper keeper = new SystemPropertyKeeper(properties);

    properties.setProperty("key", "changed value");

    keeper.reset();
    // The size counts only the one explicit entry. Reset touches only entries, so the default is
    // left alone.
    assertEquals(1, properties.size());
    assertEquals("value", properties.getProperty("key"));
  }
}
