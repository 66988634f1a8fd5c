/*
 * Parses a day's record JSON into typed lists and single extra events, then offers sorted
 * insertion into the work/rest event list. The constructor builds one model object per array
 * element and skips any element whose time fails to parse, so a list can be shorter than its
 * source array. insertWorkRestEvent and findInsertIndex share the workRestEvents list and assume
 * it is already ordered by start time; setWorkRestEvents swaps in another list for them to work
 * on.
 */
package com.belronix.barlinka.ewd.data.model;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DailyRecords {
    private List<AuthorisedOfficerAnnotation> authorisedOfficerAnnotations = null;
    private List<Comment> comments = null;
    private DriverData driverData;
    private List<NumberPlateEvent> numberPlateEvents = null;
    private List<TwoUpEvent> twoUpEvents = null;
    private WorkRestEvent extraWorkRestEvent;
    private TwoUpEvent extraTwoUpEvent;
    private WorkRestInfo extraWorkRestOptionEvent;
    private List<WorkRestEvent> workRestEvents = null;
    private List<WorkRestInfo> workRestOptionEvents = null;

    JSONObject rawJson;

    public DailyRecords(JSONObject json) {
        // Every list is created empty before parsing, so after construction a missing or null
        // array key yields an empty list rather than null.
        this.authorisedOfficerAnnotations = new ArrayList<>();
        this.comments = new ArrayList<>();
        this.numberPlateEvents = new ArrayList<>();
        this.twoUpEvents = new ArrayList<>();
        this.workRestEvents = new ArrayList<>();
        this.workRestOptionEvents = new ArrayList<>();

        if (!json.isNull("driverData")) {
            driverData = new DriverData(json.optJSONObject("driverData"));
        }

        if (!json.isNull("authorisedOfficerAnnotations")) {
            for (int i = 0; i < json.optJSONArray("authorisedOfficerAnnotations").length(); i++) {
                try {
                    authorisedOfficerAnnotations.add(new AuthorisedOfficerAnnotation(json.optJSONArray("authorisedOfficerAnnotations").optJSONObject(i)));
                } catch (ParseException ignore) {
                    ignore.printStackTrace();
                }
            }
        }
        if (!json.isNull("comments")) {
            for (int i = 0; i < json.optJSONArray("comments").length(); i++) {
                try {
                    comments.add(new Comment(json.optJSONArray("comments").optJSONObject(i)));
                } catch (ParseException ignore) {
                    ignore.printStackTrace();
                }
            }
        }
        if (!json.isNull("numberPlateEvents")) {
            for (int i = 0; i < json.optJSONArray("numberPlateEvents").length(); i++) {
                try {
                    numberPlateEvents.add(new NumberPlateEvent(json.optJSONArray("numberPlateEvents").optJSONObject(i)));
                } catch (ParseException ignore) {
                    ignore.printStackTrace();
                }
            }
        }
        if (!json.isNull("twoUpEvents")) {
            for (int i = 0; i < json.optJSONArray("twoUpEvents").length(); i++) {
                try {
                    twoUpEvents.add(new TwoUpEvent(json.optJSONArray("twoUpEvents").optJSONObject(i)));
                } catch (ParseException ignore) {
                    ignore.printStackTrace();
                }
            }
        }

        // Events are appended in array order and nothing here sorts them, so findInsertIndex
        // places new events correctly only if the source array already lists them by start time.
        if (!json.isNull("workRestEvents")) {
            for (int i = 0; i < json.optJSONArray("workRestEvents").length(); i++) {
                try {
                    WorkRestEvent event = new WorkRestEvent(json.optJSONArray("workRestEvents").optJSONObject(i));
                    workRestEvents.add(event);
                } catch (ParseException ignore) {
                    ignore.printStackTrace();
                }
            }
        }

        if (!json.isNull("workRestOptionEvents")) {
            for (int i = 0; i < json.optJSONArray("workRestOptionEvents").length(); i++) {
                try {
                    workRestOptionEvents.add(new WorkRestInfo(json.optJSONArray("workRestOptionEvents").optJSONObject(i)));
                } catch (ParseException ignore) {
                    ignore.printStackTrace();
                }
            }
        }

        // The three single extra events follow the same rule: absent, null or unparseable leaves
        // the field null.
        if (!json.isNull("extraWorkRestOptionEvent")) {
            try {
                extraWorkRestOptionEvent = new WorkRestInfo(json.optJSONObject("extraWorkRestOptionEvent"));
            } catch (ParseException ignore) {
                ignore.printStackTrace();
            }
        }

        if (!json.isNull("extraTwoUpEvent")) {
            try {
                extraTwoUpEvent = new TwoUpEvent(json.optJSONObject("extraTwoUpEvent"));
            } catch (ParseException ignore) {
                ignore.printStackTrace();
            }
        }

        if (!json.isNull("extraWorkRestEvent")) {
            try {
                extraWorkRestEvent = new WorkRestEvent(json.optJSONObject("extraWorkRestEvent"));
            } catch (ParseException ignore) {
                ignore.printStackTrace();
            }
        }
        // The source object is stored by reference, so later changes to it show through
        // getRawJson.
        rawJson = json;
    }

    /**
     * Binary search for the position that keeps the work/rest events sorted by start time.
     */
    public int findInsertIndex(WorkRestEvent workRestEvent, int start, int end) {
        // Precondition: the list holds at least one event and start and end index into it; every
        // compared event needs a start time, since getDate is called on each.
        List<WorkRestEvent> workRestEvents = getWorkRestEvents();
        int mid = (start + end) / 2;
        WorkRestEvent midEvent = workRestEvents.get(mid);
        // With one slot left, the new event goes after it unless it starts strictly earlier.
        // Example with start times 1, 3, 5 and a new 4: mid 1 holds 3, 4 is not before 3, so the
        // search moves to (2, 2); 4 is before 5, so the result is 2 and the list becomes 1, 3, 4,
        // 5.
        if (start >= end) {
            if (workRestEvent.getStartTime().getDate().after(workRestEvents.get(start).getStartTime().getDate()))
                return start + 1;
            else if (workRestEvent.getStartTime().getDate().before(workRestEvents.get(start).getStartTime().getDate()))
                return start;
            else
                return start + 1;
        } else if (workRestEvent.getStartTime().getDate().before(midEvent.getStartTime().getDate())) {
            // Going left can drop end below start, e.g. (0, 1) becomes (0, -1); Java's truncating
            // division then gives mid 0, so the lookup stays in range.
            return findInsertIndex(workRestEvent, start, mid - 1);
        } else {
            // An equal start time also goes right, so the new event lands after existing events
            // with the same start.
            return findInsertIndex(workRestEvent, mid + 1, end);
        }
    }

    public List<TwoUpEvent> getTwoUpEvents() {
        return twoUpEvents;
    }

    public void insertWorkRestEvent(WorkRestEvent workRestEvent) {
        // An empty list has no element for findInsertIndex to compare, so the event is simply
        // added.
        if (getWorkRestEvents().isEmpty()) {
            getWorkRestEvents().add(workRestEvent);
            return;
        }
        int insert = findInsertIndex(workRestEvent, 0, getWorkRestEvents().size() - 1);
        getWorkRestEvents().add(insert, workRestEvent);
    }

    public void setWorkRestEvents(List<WorkRestEvent> workRestEvents) {
        this.workRestEvents = workRestEvents;
    }

    public List<WorkRestEvent> getWorkRestEvents() {
        return workRestEvents;
    }

    public List<WorkRestInfo> getWorkRestOptionEvents() {
        return workRestOptionEvents;
    }

    public WorkRestInfo getExtraWorkRestOptionEvent() {
        return extraWorkRestOptionEvent;
    }

    public TwoUpEvent getExtraTwoUpEvent() {
        return extraTwoUpEvent;
    }

    public WorkRestEvent getExtraWorkRestEvent() {
        return extraWorkRestEvent;
    }

    public JSONObject getRawJson() {
        return rawJson;
    }
}
