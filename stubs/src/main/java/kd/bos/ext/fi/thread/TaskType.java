/*
 * Stand-in for the host platform's task types of its shared thread service.
 */
package kd.bos.ext.fi.thread;

public enum TaskType {
	AEF_ARCHIVE_TASK
}
