package com.elvifen.library.utils;

import com.elvifen.library.MainApplication;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the code coverage data of a build instrumented with JaCoCo's offline agent to
 * coverage.ec in the app's external files folder (the performance menu's "Write Code Coverage
 * Data"). The agent is only in instrumented builds, so it is looked up by name; other builds just
 * log that there is nothing to write.
 */
public class GenerateCoverageReport {

    public static void write() {
        byte[] data;
        try {
            Object agent = Class.forName("org.jacoco.agent.rt.RT").getMethod("getAgent").invoke(null);
            data = (byte[]) agent.getClass().getMethod("getExecutionData", boolean.class).invoke(agent, false);
        } catch (ReflectiveOperationException e) {
            DpsLog.w(DpsLogCategory.UTILS, "No coverage agent in this build: %s", e.toString());
            return;
        }

        File file = new File(MainApplication.getAppContext().getExternalFilesDir(null), "coverage.ec");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            DpsLog.i(DpsLogCategory.UTILS, "Coverage data written to %s", file);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.UTILS, e, "Failed to write coverage data to %s", file);
        }
    }
}
