/*
 * Extends the TeX manager so that packages are downloaded from the CTAN archive as .tar.xz files.
 * It keeps one process-wide instance and can register a new task group built around a given task.
 */
package cz.brivimex.latexeditor.lahtex;

import java.util.Map;
import java.util.regex.Pattern;

import lah.tex.IEnvironment;
import lah.tex.Task;
import lah.tex.TaskGroup;
import lah.tex.TeXMF;

public class ExtendedTeXMF extends TeXMF {

    private static ExtendedTeXMF texmf_instance = null;
    /**
     * The environment from the first call creates the instance. Later calls return that same
     * instance and ignore their argument.
     */
    public static final ExtendedTeXMF getInstance(IEnvironment env) {
        if (texmf_instance == null) texmf_instance = new ExtendedTeXMF(env);
        return texmf_instance;
    }

    private static Map<String, String> dropbox_keys_map = null;
    private static final String ARCHIVE = "https://mirrors.ctan.org/systems/texlive/tlnet/archive/";
    /**
     * Matches one line of the form "name rest", capturing the text before the first space and the
     * rest of the line.
     */
    private static final Pattern package_key_pattern = Pattern.compile("([^ ]+) (.*)\n");


    protected ExtendedTeXMF(IEnvironment environment) {
        super(environment);
    }

    /**
     * Builds the CTAN archive URL of the given package.
     * @param package_name
     * @return
     * @throws Exception
     */
    @Override
    public String getDropboxPackageURL(String package_name) throws Exception {
        // For the package amsmath, this returns the archive base followed by amsmath.tar.xz.
        return ARCHIVE + package_name + ".tar.xz";
    }

    public TaskGroup createTask(Task result_task) {
        TaskGroup task_group = null;

        // A null task gets no group, nothing is registered and null is returned.
        if(result_task != null) {
            // create a new group for the task
            task_group = new TaskGroup(result_task);
            // The group is added to the list and the id map under one lock, so the two stay
            // consistent.
            synchronized (task_groups) {
                task_groups.add(task_group);
                task_group_id_map.put(task_group.getId(), task_group);
            }

            // update task's group
            result_task.setGroup(task_group);
        }

        return task_group;
    }
}
