/*
 * Adds per-session options to the shared transfer parameters. buildCommand appends them after the
 * shared command-line arguments, and buildOOptionString appends protection, deletion, overwrite
 * and job-size entries to the shared option string.
 */
package com.valrinex.faspmanager;

import java.util.List;

public class XferParams extends SharedXferParams {

    private static final long serialVersionUID = -7285621089050410701L;

    public ContentProtection contentProtection = ContentProtection.DEFAULT;
    public String contentProtectionPass = "";
    public boolean createPath = false;
    public DeleteSource deleteSource = DeleteSource.DEFAULT;
    /**
     * Patterns of files to exclude from the transfer, each passed with -E.
     */
    public List<String> excludePatterns = null;
    public Overwrite overwrite = Overwrite.DEFAULT;
    public boolean persist = false;
    public boolean preCalculateJobSize = false;
    public boolean preserveDates = false;

    public SymLinkPolicy symLinkPolicy = SymLinkPolicy.DEFAULT;
    public Resume resumeCheck = Resume.DEFAULT;

    /**
     * Determines the base of the directory structure that may be given to a JobOrder.
     */
    public String sourceBase = "";

    @Override
    String[] buildCommand(boolean upload) {
        // The shared options come first, then the session options below, in a second scratch
        // array with a slot for each option and each exclude pattern.
        String[] intermediate = super.buildCommand(upload);
        int count = 0;
        // Sized for the five single options (-d, symbolic links, -p, resume, source base) plus one
        // slot per exclude pattern. Adding another single option means raising the 5.
        String[] sessionParams = new String[5 + (excludePatterns == null ? 0 : excludePatterns.size())];

        if (createPath) {
            sessionParams[count++] = "-d";
        }

        if (symLinkPolicy != SymLinkPolicy.DEFAULT) {
            sessionParams[count++] = "--symbolic-links=" + symLinkPolicy.commandLineOption;
        }

        if (preserveDates) {
            sessionParams[count++] = "-p";
        }

        if (resumeCheck != Resume.OFF) {
            sessionParams[count++] = resumeCheck.getCommandLineOption();
        }

        if (excludePatterns != null) {
            for (String pattern : excludePatterns) {
                sessionParams[count++] = "-E" + pattern;
            }
        }

        // Only a non-blank base is passed, trimmed and wrapped in double quotes, so " /data "
        // becomes --src-base="/data".
        if (sourceBase.trim().length() > 0) {
            sessionParams[count++] = "--src-base=\"" + sourceBase.trim() + "\"";
        }
        // The shared options come first, then only the count session options actually filled, so
        // unused slots are left out.
        String[] result = new String[count + intermediate.length];

        System.arraycopy(intermediate, 0, result, 0, intermediate.length);
        System.arraycopy(sessionParams, 0, result, intermediate.length, count);

        return result;
    }

    @Override
    String buildOOptionString() {
        StringBuilder result = new StringBuilder();

        result.append(super.buildOOptionString());

        // Content protection and source deletion are added only when not OFF, each after a comma
        // that separates it from the earlier entries.
        if (contentProtection != ContentProtection.OFF) {
            result.append("," + contentProtection.getCommandLineOption());
        }

        if (deleteSource != DeleteSource.OFF) {
            result.append("," + deleteSource.commandLineOption);
        }

        // Overwrite is always appended, and PreCalculateJobSize always appears as yes or no, for
        // example ",PreCalculateJobSize=no".
        result.append("," + overwrite.getCommandLineOption());

        result.append(",PreCalculateJobSize=" + (preCalculateJobSize ? "yes" : "no"));

        if (result.charAt(0) == ',') {
            result.deleteCharAt(0);
        }

        return result.toString();
    }

    /**
     * Adds no checks beyond the shared ones. Path and content-protection direction rules are
     * checked in TransferOrder.validate.
     */
    @Override
    boolean validate() {
        return super.validate();
    }
}
