/*
 * Runs GenericReadDomainModelQuery against the cache set up for TestConfiguration.DEFAULT and
 * checks five cases in order: no parameters, entity without fields, entity with fields, one
 * natural key and two natural keys. The two invalid cases must make query() raise
 * DomainModelQueryException and run inside a LoggingSuppressor bound to AbstractDomainModelQuery.
 * The valid cases compare the result's attribute names with the requested fields and check row
 * counts and cell values for three fixture containers. Each case builds its own input and query
 * from the bootstrap's context, and the static sort helper orders rows by EQID so the value checks
 * do not depend on row order.
 */
package com.talbero.ecn4.query.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.LoggingSuppressor;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.query.api.DomainModelQueryException;
import com.talbero.ecn4.query.api.IDomainModelQueryResult;
import com.talbero.ecn4.query.api.IDomainModelQueryResultRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * The class-level TestNG annotation puts the public test methods in the core group.
 */
@Test(groups = "core")
public class GenericReadDomainModelQuerySaTestSuite extends Ecn4TestCase {

    @Test
    public void testQuery() {
        // All cases live in the anonymous execute override, which receives the bootstrap whose
        // context every query below is built from.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws DomainModelQueryException {
                //---------------------------------------
                // Invalid parameters - no inputs
                //---------------------------------------
                final DefaultDomainModelQueryInput queryInput = new DefaultDomainModelQueryInput();
                final GenericReadDomainModelQuery query = new GenericReadDomainModelQuery(inBootstrap.getContext());
                // The expected failure runs inside a LoggingSuppressor bound to
                // AbstractDomainModelQuery, started by its initAndExecute call.
                new LoggingSuppressor(AbstractDomainModelQuery.class) {
                    @Override
                    protected void execute() {
                        try {
                            query.query(queryInput);
                            // Reached only if query returns normally; any exception other than
                            // DomainModelQueryException is not caught and so also fails the test.
                            TestCase.fail("Should have failed");
                        } catch (DomainModelQueryException e) {
                            //expected
                        }
                    }
                }.initAndExecute();


                //---------------------------------------
                // Invalid parameters - entity only
                //---------------------------------------
                String entityParameter = "containers";

                // Entity present but no field parameter, so the second required-parameter check in
                // accessModel trips.
                final DefaultDomainModelQueryInput entityOnlyInput = new DefaultDomainModelQueryInput();
                entityOnlyInput.addParameter(GenericReadDomainModelQuery.ENTITY_PARAMETER, entityParameter);
                final GenericReadDomainModelQuery entityOnlyQuery = new GenericReadDomainModelQuery(inBootstrap.getContext());
                new LoggingSuppressor(AbstractDomainModelQuery.class) {
                    @Override
                    protected void execute() {
                        try {
                            entityOnlyQuery.query(entityOnlyInput);
                            TestCase.fail("Should have failed");
                        } catch (DomainModelQueryException e) {
                            //expected
                        }
                    }
                }.initAndExecute();


                //---------------------------------------
                // Entity and fields
                //---------------------------------------
                String entityOnlyEntity = "containers";
                // EQID and CPOS are read as attributes of each container; the expected count of 3
                // relies on the fixture holding exactly three containers.
                List<String> fieldParameters = Arrays.asList("EQID", "CPOS");

                DefaultDomainModelQueryInput fieldsInput = new DefaultDomainModelQueryInput();
                fieldsInput.addParameter(GenericReadDomainModelQuery.ENTITY_PARAMETER, entityOnlyEntity);
                for (String fieldParameter : fieldParameters) {
                    fieldsInput.addParameter(GenericReadDomainModelQuery.FIELD_PARAMETER, fieldParameter);
                }

                GenericReadDomainModelQuery fieldsQuery = new GenericReadDomainModelQuery(inBootstrap.getContext());
                IDomainModelQueryResult fieldsResult = fieldsQuery.query(fieldsInput);
                Set<String> fieldsAttributeNames = fieldsResult.getAttributeNames();
                // Compared as collections of elements, since the result's attribute names come
                // from a HashSet and carry no order.
                assertEqualCollectionElements(fieldsAttributeNames, fieldParameters);
                TestCase.assertEquals(3, fieldsResult.getRowCount());

                // Sorting by EQID lines the rows up as TEST0000001, TEST0000002, TEST0000003, so
                // index 0 holds the container at M27F35.A.
                List<IDomainModelQueryResultRow> fieldsSortedRows = sort(fieldsResult, "EQID");
                TestCase.assertEquals("TEST0000001", fieldsSortedRows.get(0).getAttribute("EQID"));
                TestCase.assertEquals("M27F35.A", fieldsSortedRows.get(0).getAttribute("CPOS"));
                TestCase.assertEquals("TEST0000002", fieldsSortedRows.get(1).getAttribute("EQID"));
                TestCase.assertEquals("M27D35.B", fieldsSortedRows.get(1).getAttribute("CPOS"));
                TestCase.assertEquals("TEST0000003", fieldsSortedRows.get(2).getAttribute("EQID"));
                TestCase.assertEquals("M27D35.A", fieldsSortedRows.get(2).getAttribute("CPOS"));


                //---------------------------------------
                // Single natural key
                //---------------------------------------
                String singleKeyEntity = "containers";
                List<String> singleKeyFields = Arrays.asList("EQID", "CPOS");
                // One key selects the getFirstByFilter path, so at most one row comes back.
                List<String> singleNaturalKeys = Arrays.asList("TEST0000001");

                DefaultDomainModelQueryInput singleKeyInput = new DefaultDomainModelQueryInput();
                singleKeyInput.addParameter(GenericReadDomainModelQuery.ENTITY_PARAMETER, singleKeyEntity);
                for (String fieldParameter : singleKeyFields) {
                    singleKeyInput.addParameter(GenericReadDomainModelQuery.FIELD_PARAMETER, fieldParameter);
                }
                for (String naturalKeyParameter : singleNaturalKeys) {
                    singleKeyInput.addParameter(GenericReadDomainModelQuery.NATURAL_KEY_PARAMETER, naturalKeyParameter);
                }

                GenericReadDomainModelQuery singleKeyQuery = new GenericReadDomainModelQuery(inBootstrap.getContext());
                IDomainModelQueryResult singleKeyResult = singleKeyQuery.query(singleKeyInput);
                Set<String> singleKeyAttributeNames = singleKeyResult.getAttributeNames();
                assertEqualCollectionElements(singleKeyAttributeNames, singleKeyFields);
                TestCase.assertEquals(1, singleKeyResult.getRowCount());

                IDomainModelQueryResultRow row = singleKeyResult.getRow(0);
                TestCase.assertEquals("TEST0000001", row.getAttribute("EQID"));
                TestCase.assertEquals("M27F35.A", row.getAttribute("CPOS"));
                // Reading a cell by row index and attribute name must give the same value as
                // reading it through the row object.
                TestCase.assertEquals(row.getAttribute("CPOS"), singleKeyResult.getAttribute(0, "CPOS"));

                // A successful query leaves no message and is not flagged as failed.
                TestCase.assertNull(singleKeyResult.getMessage());
                TestCase.assertFalse(singleKeyResult.hasFailed());


                //---------------------------------------
                // Multi natural key
                //---------------------------------------
                String multiKeyEntity = "containers";
                List<String> multiKeyFields = Arrays.asList("EQID", "CPOS");
                // Two keys select the getByFilter path; TEST0000002 is not requested, so 2 of the
                // 3 rows remain.
                List<String> multiNaturalKeys = Arrays.asList("TEST0000001", "TEST0000003");

                DefaultDomainModelQueryInput multiKeyInput = new DefaultDomainModelQueryInput();
                multiKeyInput.addParameter(GenericReadDomainModelQuery.ENTITY_PARAMETER, multiKeyEntity);
                for (String fieldParameter : multiKeyFields) {
                    multiKeyInput.addParameter(GenericReadDomainModelQuery.FIELD_PARAMETER, fieldParameter);
                }
                for (String naturalKeyParameter : multiNaturalKeys) {
                    multiKeyInput.addParameter(GenericReadDomainModelQuery.NATURAL_KEY_PARAMETER, naturalKeyParameter);
                }

                GenericReadDomainModelQuery multiKeyQuery = new GenericReadDomainModelQuery(inBootstrap.getContext());
                IDomainModelQueryResult multiKeyResult = multiKeyQuery.query(multiKeyInput);
                Set<String> multiKeyAttributeNames = multiKeyResult.getAttributeNames();
                assertEqualCollectionElements(multiKeyAttributeNames, multiKeyFields);
                TestCase.assertEquals(2, multiKeyResult.getRowCount());

                List<IDomainModelQueryResultRow> multiKeySortedRows = sort(multiKeyResult, "EQID");
                TestCase.assertEquals("TEST0000001", multiKeySortedRows.get(0).getAttribute("EQID"));
                TestCase.assertEquals("M27F35.A", multiKeySortedRows.get(0).getAttribute("CPOS"));
                TestCase.assertEquals("TEST0000003", multiKeySortedRows.get(1).getAttribute("EQID"));
                TestCase.assertEquals("M27D35.A", multiKeySortedRows.get(1).getAttribute("CPOS"));
            }
        };
        // Starts the template, which carries out every case defined in execute above.
        template.initAndExecute();
    }

      /**
       * Copies the rows into a new ArrayList before sorting, so the list returned by getRows is
       * never reordered.
       */
      private static List<IDomainModelQueryResultRow> sort(@NotNull IDomainModelQueryResult inResult,
                                                         @NotNull final String inSortAttribute) {
        List<IDomainModelQueryResultRow> rows = new ArrayList<IDomainModelQueryResultRow>(inResult.getRows());
        Collections.sort(rows, new Comparator<IDomainModelQueryResultRow>() {
            @Override
            public int compare(IDomainModelQueryResultRow inA, IDomainModelQueryResultRow inB) {
                // Plain String compareTo; the equal-length, zero-padded EQIDs make lexicographic
                // order match the numeric suffix, e.g. TEST0000002 sorts before TEST0000003.
                return inA.getAttribute(inSortAttribute).compareTo(inB.getAttribute(inSortAttribute));
            }
        });

        return rows;
    }
}
