/*
 * Holds a byproduct of a machine center task, with its item, unit of measure and lot route, read
 * from backend JSON with unknown fields skipped. The two generation types stay plain strings.
 */
package net.raltevo.mobile.production.mtask;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import net.raltevo.mobile.production.DomainObject;
import net.raltevo.mobile.production.item.Item;
import net.raltevo.mobile.production.item.ItemUnitOfMeasure;
import net.raltevo.mobile.production.lot.ProductionLotRoute;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MachineCenterTaskByproduct extends DomainObject {
        public Item item;
        public ItemUnitOfMeasure uom;
        public ProductionLotRoute productionLotRoute;
        public MachineCenterTask machineCenterTask;
        public String batchNoGenerationType;
        public String serialNumberGenerationType;
}
