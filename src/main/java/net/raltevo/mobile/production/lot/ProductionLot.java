package net.raltevo.mobile.production.lot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.Date;

import net.raltevo.mobile.production.DomainObject;
import net.raltevo.mobile.production.order.ProductionOrder;

/**
 * Domain representing a production lot.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductionLot extends DomainObject {

    /**
     * The enum for status
     ******************************************************************************************************************/
    public enum EnumStatus {
        /**
         * @ status value: NEW
         */
        NEW,

        /**
         * @ status value: SUBMITTED
         */
        SUBMITTED,

        /**
         * @ status value: EXECUTING
         */
        EXECUTING,

        /**
         * @ status value: POSTPONED
         */
        POSTPONED,

        /**
         * @ status value: FINISHED
         */
        FINISHED}

    /**
     * The production order - reference.
     ******************************************************************************************************************/
    public ProductionOrder productionOrder;

    /**
     * The status
     ******************************************************************************************************************/
    public EnumStatus status;

    /**
     * The lot number.
     ******************************************************************************************************************/
    public String lotNo;

    /**
     * The external lot number.
     ******************************************************************************************************************/
    public String externalLotNo;

    /**
     * The size of the production lot.
     ******************************************************************************************************************/
    public BigDecimal size;

    /**
     * The plannedProductionDate.
     ******************************************************************************************************************/
    public Date plannedProductionDate;

    /**
     * The plannedFinishDate.
     ******************************************************************************************************************/
    public Date plannedFinishDate;

    /**
     * The plannedStartDate.
     ******************************************************************************************************************/
    public Date plannedStartDate;

    /**
     * Override - returns the lotNo.
     ******************************************************************************************************************/
    @Override
    public String toString() {

        // Returns the lot number alone, with no status or order details, so anything that shows a
        // lot by its string form shows only lotNo. When lotNo is not set this returns null rather
        // than an empty string. String concatenation then renders the text "null", and a caller
        // that dereferences the result gets a NullPointerException.
        return this.lotNo;
    }
}
