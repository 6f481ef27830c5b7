/*
 * Builds the core Vehicle model from a cached vehicle row, copying its id, plate and description.
 */
package com.sydelio.data.repository.vehicle

import com.sydelio.core.model.Vehicle
import com.sydelio.data.database.cache.model.VehicleEntity

fun VehicleEntity.toVehicle(): Vehicle = Vehicle(id = id, plate = plate, description = description)
