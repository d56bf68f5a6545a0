// Stand-in for Photon's PhotonWorldRenderState: frames of bake tasks; jobs are collected, nothing is drawn.
package com.lowdragmc.photon.client.render;

import java.util.ArrayList;
import java.util.List;

public class PhotonWorldRenderState {
    /** A frame of the bake tasks extracted for the level, baked for the default view and run at a stage. */
    public static void render(PhotonFXRenderState extracted, PhotonStage stage) {
        Frame frame = new Frame(extracted.deferred(), PhotonViewSettings.DEFAULT);
        frame.prepare();
        frame.execute(stage);
    }

    /** One baked draw; drawing itself is not done here. */
    public static class DrawJob {
    }

    public static class Frame {
        private final List<PhotonBakeTask> tasks;
        private final PhotonViewSettings cameraSettings;
        private final List<DrawJob> jobs = new ArrayList<>();
        private final List<PhotonStage> executed = new ArrayList<>();

        private Frame(List<PhotonBakeTask> tasks, PhotonViewSettings cameraSettings) {
            this.tasks = tasks;
            this.cameraSettings = cameraSettings;
        }

        /** Runs every bake task into this frame's job list. */
        public void prepare() {
            jobs.clear();
            for (PhotonBakeTask task : tasks) task.bake(cameraSettings, jobs);
        }

        /** Runs a stage's jobs: drawing, so only the stage is recorded. */
        public void execute(PhotonStage stage) {
            executed.add(stage);
        }

        public List<DrawJob> jobs() {
            return jobs;
        }
    }
}
