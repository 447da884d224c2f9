// Stand-in for Google Fit (play-services-fitness, not served): keeps what the app hands it, sends nothing.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * build accepts no session, leaving insertSession to fail, or a session without an end time; the
 * library's build throws for both.
 */
public class SessionInsertRequest {
    private final Session session;
    private final List<DataSet> dataSets;
    private final List<DataPoint> aggregateDataPoints;

    private SessionInsertRequest(Builder b) {
        this.session = b.session;
        this.dataSets = b.dataSets;
        this.aggregateDataPoints = b.aggregateDataPoints;
    }

    public Session getSession() {
        return session;
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }

    public List<DataPoint> getAggregateDataPoints() {
        return aggregateDataPoints;
    }

    public static class Builder {
        private Session session;
        private final List<DataSet> dataSets = new ArrayList<>();
        private final List<DataPoint> aggregateDataPoints = new ArrayList<>();

        public Builder setSession(Session session) {
            this.session = session;
            return this;
        }

        public Builder addDataSet(DataSet dataSet) {
            dataSets.add(dataSet);
            return this;
        }

        public Builder addAggregateDataPoint(DataPoint dataPoint) {
            aggregateDataPoints.add(dataPoint);
            return this;
        }

        public SessionInsertRequest build() {
            return new SessionInsertRequest(this);
        }
    }
}
