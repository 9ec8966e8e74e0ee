/*
 * Checks that handing a new token to the listener service leaves one pending job whose service is
 * the registration service.
 */
package com.ralrerix.android.infrastructure.gcm;

import static org.junit.Assert.assertEquals;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MstrInstanceIDListenerServiceTest {

    @Test
    public void aNewTokenEnqueuesItsRegistration() {
        // The service is only created, not started, and onNewToken is called on it directly.
        Robolectric.buildService(MstrInstanceIDListenerService.class).create().get().onNewToken("token-1");
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        // A second job, from a duplicate enqueue or any other path, would fail this count.
        assertEquals(1, jobs.size());
        assertEquals(RegistrationIntentService.class.getName(), jobs.get(0).getService().getClassName());
    }
}
