/*
 * Maps each supported ascp command-line option to its short and/or long flag text plus an enabled
 * flag. Constructors validate that every given flag starts with a dash and sort a lone flag into
 * the short or long field by its prefix; a bad flag throws while the enum class initializes.
 * Source and Destination carry no flag. getOpt prefers the short flag and falls back to the long
 * one, so hasOpt separates flagged options from positional ones.
 */
package com.valrinex.faspmanager;

/**
 * The supported options for the <code>ascp</code> command.
 */
public enum AscpOption {

   Version("-A", "--version"),
   DisableEncryption("-T"),
   CreateTargetDirectory("-d"),
   PreserveFileTimestamp("-p"),
   Quiet("-q"),
   Verbose("-v"),
   Debug1("-D"),
   Debug2("-DD"),
   Debug3("-DDD"),
   ManagementPort("-M"),
   MaxTransferRate("-l"),
   MinTransferRate("-m"),
   /**
    * Passing false creates the constant disabled. These two, ProbeRate and RemoteAscpBinary are
    * the four constants for which isDisabled returns true.
    */
   TestBandwidthFromServerToClient("-wr", false),
   TestBandwidthFromClientToServer("-wf", false),
   ProbeRate("-K", false),
   ResumeLevel("-k"),
   PrivateKeyFile("-i"),
   DatagramSize("-Z"),
   UserString("-u"),
   RetransmissionRequestMaxSize("-X"),
   FileBlockReadSize("-g"),
   FileBlockWriteSize("-G"),
   RemoteAscpBinary("-S", false),
   LocalLoggingDirectoryPath("-L"),
   RemoteLoggingDirectoryPath("-R"),
   PrePostCommand("-e"),
   AlternateConfigFile("-f"),
   ParallelTransfer("-C"),
   ExcludePattern("-E"),
   ExcludeNewerThan("--exclude-newer-than"),
   ExcludeOlderThan("--exclude-older-than"),
   FaspPort("-O"),
   SshPort("-P"),
   Token("-W"),
   PartialFileTransfer("-@"),
   EnableIpv6("-6"),
   Mode("--mode"),
   Host("--host"),
   Policy("--policy"),
   User("--user"),
   Keepalive("--keepalive"),
   SaveBeforeOverwrite("--save-before-overwrite"),
   PartialFileSuffix("--partial-file-suffix"),
   SkipSpecialFiles("--skip-special-files"),
   SymbolicLinks("--symbolic-links"),
   RemoveAfterTransfer("--remove-after-transfer"),
   RemoveEmptyDirectories("--remove-empty-directories"),
   PrecalculateJobSize("--precalculate-job-size"),
   LegacyOverwrite("-o"),
   Overwrite("--overwrite"),
   FileManifest("--file-manifest"),
   FileManifestPath("--file-manifest-path"),
   FileManifestInProgressSuffix("--file-manifest-inprogress-suffix"),
   FileCrypt("--file-crypt"),
   RetryTimeout("--retry-timeout"),
   SourceBase("--src-base"),
   FileList("--file-list"),
   FilePairList("--file-pair-list"),
   PreserveFileOwnerUid("--preserve-file-owner-uid"),
   PreserveFileOwnerGid("--preserve-file-owner-gid"),
   CheckSshFingerprint("--check-sshfp"),
   Proxy("--proxy"),
   HttpFallbackEnable("-y"),
   HttpFallbackEncodeTransfersAsJpeg("-j"),
   HttpFallbackHttpsKeyFileName("-Y"),
   HttpFallbackHttpsCertificateFileName("-I"),
   HttpFallbackPort("-t"),
   HttpFallbackProxyServerAddress("-x"),
   FileChecksum("--file-checksum"),
   Tags64("--tags64"),

   /**
    * These use the no-argument constructor, so both flag fields stay null and hasOpt returns
    * false.
    */
   Source,
   Destination

   ;

   /**
    * Short flag such as "-T"; null when the constant was built from a single "--" flag or from no
    * flag.
    */
   private String opt;
   /**
    * Long flag; set only from an argument starting with "--".
    */
   private String longOpt;
   private boolean enabled;


   AscpOption() {
      this.enabled = true;
   }


   AscpOption(String opt) {
      this(opt, true);
   }


   AscpOption(String opt, boolean enabled) {
      // A throw here runs during enum constant creation, so it surfaces as an
      // ExceptionInInitializerError when the class first loads.
      if (opt == null || opt.isEmpty() || !opt.startsWith("-")) {
         throw new IllegalArgumentException("Invalid option name: " + opt);
      }

      // The prefix decides the field: "--host" fills longOpt and leaves opt null, while "-DD"
      // fills opt.
      if (opt.startsWith("--")) {
         this.longOpt = opt;
      } else {
         this.opt = opt;
      }

      this.enabled = enabled;
   }


   AscpOption(String opt, String longOpt) {
      this(opt, longOpt, true);
   }


   AscpOption(String opt, String longOpt, boolean enabled) {
      // In the two-flag form opt needs only a leading dash, while longOpt must start with "--";
      // Version is the only constant built this way.
      if (opt == null || opt.isEmpty() || !opt.startsWith("-")) {
         throw new IllegalArgumentException("Invalid option opt: " + opt);
      }
      if (longOpt == null || longOpt.isEmpty() || !longOpt.startsWith("--")) {
         throw new IllegalArgumentException("Invalid option longOpt: " + longOpt);
      }

      this.opt = opt;
      this.longOpt = longOpt;
      this.enabled = enabled;
   }


   /**
    * Used to determine whether an option has a command line name, either a
    * short option or a long option. Only {@code Source} and
    * {@code Destination} have none.
    * 
    * @return Whether the option has a command line name.
    */
   public boolean hasOpt() {
      // Because getOpt falls back to longOpt, long-only options such as Host also count as named.
      return this.getOpt() != null;
   }


   /**
    * 
    * @return Whether the option is enabled.
    */
   public boolean isEnabled() {
      return enabled;
   }


   /**
    * 
    * @return Whether the option is disabled.
    */
   public boolean isDisabled() {
      return !enabled;
   }


   public String getOpt() {
      // Version yields "-A" and Host yields "--host"; the result is null only for Source and
      // Destination.
      return opt != null ? opt : longOpt;
   }


   public String getLongOpt() {
      return longOpt;
   }

}
