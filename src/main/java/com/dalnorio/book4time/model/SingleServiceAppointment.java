/*
 * Flattens an Appointment and one of its AppointmentLines into one object with final fields, so a
 * one-service appointment can be read without walking its lines. The constructor copies
 * appointment-level values (identity, status, location, date, customer, currency, notes) from the
 * appointment. It copies service-level values (service, times, technician, equipment, facility,
 * price, add-ons) from the line. Object references such as person, date, technician and addOns are
 * assigned, not copied, so they stay shared with the source objects.
 */
package com.dalnorio.book4time.model;

import java.util.Date;

/**
 * Combines the data of an Appointment and one of its AppointmentLines, for appointments
 * that contain only one service.
 */
public class SingleServiceAppointment {
	
	public final int id; //appointmentId
	public final AppointmentStatus status;
	public final String statusDescription;
	public final int locationId;
	public final String locationName;
	public final Date date;
	public final int customerId;
	public final Person person;
	public final String currencySymbol;
	public final int currencyDecimalDigits;
	public final String customerNotes;
	public final String internalNotes;
	public final int requestTypeId;
	public final int serviceId;
	public final String serviceName;
	public final int customerStartTime;
	public final int customerEndTime;
	public final int technicianId;
	public final int technicianStartTime;
	public final int technicianEndTime;
	public final int equipmentId;
	public final String equipmentName;
	public final int facilityId;
	public final String facilityName;
	public final double price;
	public final Technician technician;
	/**
	 * This is the line's own array, so a change made through either object is seen by the other.
	 */
	public final AppointmentAddon[] addOns;
	
	/**
	 * The caller picks which line to pass; nothing here checks that the line belongs to the
	 * appointment or that the appointment has only one line. Neither argument may be null, because
	 * reading any field from it would throw.
	 */
	public SingleServiceAppointment(Appointment appointment, AppointmentLine line) {
		this.id = appointment.id;
		this.status = appointment.status;
		this.statusDescription = appointment.statusDescription;
		this.locationId = appointment.locationId;
		this.locationName = appointment.locationName;
		this.date = appointment.date;
		this.customerId = appointment.customerId;
		this.person = appointment.person;
		this.currencySymbol = appointment.currencySymbol;
		this.currencyDecimalDigits = appointment.currencyDecimalDigits;
		this.customerNotes = appointment.customerNotes;
		this.internalNotes = appointment.internalNotes;
		this.requestTypeId = line.requestTypeId;
		this.serviceId = line.serviceId;
		this.serviceName = line.serviceName;
		this.customerStartTime = line.customerStartTime;
		this.customerEndTime = line.customerEndTime;
		this.technicianId = line.technicianId;
		this.technicianStartTime = line.technicianStartTime;
		this.technicianEndTime = line.technicianEndTime;
		this.equipmentId = line.equipmentId;
		this.equipmentName = line.equipmentName;
		this.facilityId = line.facilityId;
		this.facilityName = line.facilityName;
		this.price = line.price;
		this.technician = line.technician;
		this.addOns = line.addOns;
	}
}
