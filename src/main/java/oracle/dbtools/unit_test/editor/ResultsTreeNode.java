/*
 * Tree node for a test-run results view, holding a name, a status key, a message, an optional
 * duration and result ids. toString supplies the tree label and tooltip returns the message.
 * getRolledUpDuration adds the node's own duration to those of all its descendants by recursion,
 * except on a node flagged as root, which reports none.
 */
package oracle.dbtools.unit_test.editor;

import java.awt.Color;

import javax.swing.tree.DefaultMutableTreeNode;

import oracle.dbtools.unit_test.runner.UtRunnerArb;

/**
 * Node of the test results tree, holding name, status, message and duration.
 */

public class ResultsTreeNode extends DefaultMutableTreeNode
{
   private static final long serialVersionUID = 1L;

   private String            name;
   private String            status;
   private String            message;
   private Double            duration;
   private boolean           root       = false;

   private String            trid;
   private String            srid;

   /**
    * Starts as opaque black, since Color(int) takes an RGB value with full alpha.
    */
   public Color              color      = new Color(0);

   /**
    * The shorter constructors delegate to the five-argument one, passing a null duration and/or
    * false for root.
    */
   public ResultsTreeNode(String name, String status, String message,
         boolean root)
   {
      this(name, status, message, null, root);
   }

   public ResultsTreeNode(String name, String status, String message)
   {
      this(name, status, message, null, false);
   }

   public ResultsTreeNode(String name, String status, String message,
         Double duration)
   {
      this(name, status, message, duration, false);
   }

   public ResultsTreeNode(String name, String status, String message,
         Double duration, boolean root)
   {
      super();
      this.name = name;
      this.status = status;
      this.message = message;
      this.duration = duration;
      this.root = root;
   }

   public String getTestResultId() {
      return trid;
   }

   public void setTestResultId(String trid) {
      this.trid = trid;
   }

   public String getSuiteResultId() {
      return srid;
   }

   public void setSuiteResultId(String srid) {
      this.srid = srid;
   }

   public String getMessage() {
      return message;
   }

   public void setMessage(String message) {
      this.message = message;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getStatus() {
      return status;
   }

   /**
    * Only statuses beginning with "UT_" are treated as resource keys and looked up; null or any
    * other status yields an empty string.
    */
   public String getStatusDisplayValue()
   {
       if (null == status) {
		return "";
	}
       if (status.startsWith("UT_")) {
		return UtRunnerArb.getString(status);
	}
     return "";
   }
   
   public void setStatus(String status) {
      this.status = status;
   }

   public Double getDuration() {
      return duration;
   }
   
   /**
    * Every child must be a ResultsTreeNode, or the cast fails. Example: own duration 1.5 with
    * children reporting 2.0 and null gives 3.5. The result is null only when there is no own
    * duration and no children; children that all report null give 0.0.
    */
   public Double getRolledUpDuration() {
	   if (root) {
		   // the root node reports no rolled-up duration
		   return null;
	   }
      int count = this.getChildCount();
      if (null == duration && count == 0)
         return null;

      Double dur = 0.0;
      if (null != duration)
         dur += duration;

      for (int i = 0; i < count; ++i)
      {
         ResultsTreeNode child = (ResultsTreeNode) this.getChildAt(i);
         Double cDuration = child.getRolledUpDuration();
         if (null != cDuration)
           dur += cDuration;
      }

      return dur;
   }


   public void setDuration(Double duration) {
      this.duration = duration;
   }

   public String tooltip()
   {
      return message;
   }

   public String toString()
   {
      return name;
   }

}
