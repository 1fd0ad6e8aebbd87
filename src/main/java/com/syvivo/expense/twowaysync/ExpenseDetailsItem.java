/*
 * Holds one expense's details as a mutable bean: plain fields for general, mileage and time
 * expenses, each with a setter and getter that store and return it without checks. Only toString
 * does any work. It builds a one-line diagnostic text by writing the common fields, then the group
 * of fields that matches expenseType, then a common tail. It hands the type and workflow-state
 * values to static helpers on Expense and formats odometer and tax numbers with
 * NumberHelper.format.
 */
package com.syvivo.expense.twowaysync;

import com.syvivo.expense.model.Expense;
import com.syvivo.expense.util.NumberHelper;

/**
 * There is no constructor and no setter validates anything, so unset fields keep Java defaults
 * (null, 0, false); toString prints those, for example "vendor: null".
 */
public class ExpenseDetailsItem {

	private String serverId;
	
	private String filedBy;
	/**
	 * toString reads this value to choose a detail group: 1 adds mileage fields, 2 adds time
	 * fields, 0 adds tax fields, and any other value adds no group.
	 */
	private int expenseType;
	/**
	 * Stored as a raw int; toString shows it through Expense.getBusinessWorkflowStateForToString
	 * rather than printing the number.
	 */
	private int businessWorkflowState;
	private boolean creditCardTransaction;
	private boolean creditCardTransactionReviewed;
	private boolean hasImage;

	private String vendor;
	/**
	 * Kept as a float while the tax values are doubles; toString appends it with default float
	 * formatting, so 12.5f prints as "12.5".
	 */
	private float amount;	
	
	private float timeExpenseRate;	
	
    /**
     * Kept as an unparsed string; toString labels it as device time, and nothing here converts it.
     */
    private String date;  
    
    /**
     * The seven field strings are opaque to this class and appear in toString for every expense
     * type.
     */
    private String field1;
    private String field2;
    private String field3;
    private String field4;
    private String field5;
    private String field6;
    private String field7;    
    
    private String description;        

    /**
     * Appended to toString as a raw int, with no conversion to a label.
     */
    private int timeExpenseMeasureUnit;

    private float mileageRate;		
	/**
	 * Held separately from the odometer readings; nothing here derives it from endOdometer minus
	 * startOdometer, so the three values can disagree.
	 */
	private double distance;
	private String startAddress;
	private String endAddress;
	private double startOdometer;
	private double endOdometer;

	/**
	 * Start and end times are free-form strings that toString prints only when expenseType is 2.
	 */
	private String startTime;
	private String endTime;	
	
	/**
	 * Tax percents and amounts are set independently, so changing a percent does not recompute the
	 * matching amount.
	 */
	private double tax1Percent;
	private double tax2Percent;
	private double tax1Amount;
	private double tax2Amount;
	
	/**
	 * The getter returns this for any type, but toString prints it only in the expenseType 0
	 * group.
	 */
	private String parentIdOnServer;
    
    public void setServerId(String serverId){
    	this.serverId = serverId;    	
    }   
    
    public String getServerId(){
    	return serverId;
    }    
    
    public void setExpenseType(int expenseType) {
		this.expenseType = expenseType;
	}

	public int getExpenseType() {
		return expenseType;
	}   
	
    public void setBusinessWorkflowState(int _state){
    	businessWorkflowState = _state;
    }
    
    public int getBusinessWorkflowState(){
    	return businessWorkflowState;
    }    
	
	public void setHasImage(boolean _hasImage) {
   		hasImage = _hasImage;			
	}
	
	public boolean isHasImage() {
		return hasImage;	
	}	
	
    public void setVendor(String vendor){
    	this.vendor = vendor;
    }
    
    public String getVendor(){
    	return vendor;
    }  
    
    /**
     * Stores the value as given, so a negative amount or NaN is accepted.
     */
    public void setAmount(final float amount){
    	this.amount = amount;    	
    }   
    
    public float getAmount(){
    	return amount;
    }     
   
    public void setTimeExpenseRate(float rate){
    	this.timeExpenseRate = rate;    	
    }    
    
    public float getTimeExpenseRate(){
    	return timeExpenseRate;
    }   	
		
    public void setDate(final String date){
    	this.date = date;
    }
    
    public String getDate(){
    	return date;
    } 
    
    public void setField1(final String field1){
    	this.field1 = field1;
    }
    
    public String getField1(){
    	return field1;
    } 
    
    public void setField2(final String field2){
    	this.field2 = field2;
    }
    
    public String getField2(){
    	return field2;
    }
    
    public void setField3(final String field3){
    	this.field3 = field3;
    }
    
    public String getField3(){
    	return field3;
    } 
    
    public void setField4(final String field4){
    	this.field4 = field4;
    }
    
    public String getField4(){
    	return field4;
    }   
    
    public void setField5(final String field5){
    	this.field5 = field5;
    }
    
    public String getField5(){
    	return field5;
    }
    
    public void setField6(final String field6){
    	this.field6 = field6;
    }
    
    public String getField6(){
    	return field6;
    }
    
    public void setField7(final String field7){
    	this.field7 = field7;
    }
    
    public String getField7(){
    	return field7;
    }
    
    public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}	
    
    public void setTimeExpenseMeasureUnit(int unit){
    	timeExpenseMeasureUnit = unit;
    }
    
    public int getTimeExpenseMeasureUnit(){
    	return timeExpenseMeasureUnit;
    }

    public void setMileageRate(float mileageRate) {
		this.mileageRate = mileageRate;
	}
	
    public float getMileageRate() {
		return mileageRate;
	}    

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public double getDistance() {
		return distance;
	}

	public void setCreditCardTransaction(boolean _creditCardTransaction) {
		creditCardTransaction = _creditCardTransaction;
	}

	public boolean isCreditCardTransaction() {
		return creditCardTransaction;
	} 

	public void setCreditCardTransactionReviewed(boolean _creditCardTransactionReviewed) {
		this.creditCardTransactionReviewed = _creditCardTransactionReviewed;
	}

	public boolean isCreditCardTransactionReviewed() {
		return creditCardTransactionReviewed;
	}	

	public void setStartAddress(String startAddress) {
		this.startAddress = startAddress;
	}

	public String getStartAddress() {
		return startAddress;
	}

	public void setEndAddress(String endAddress) {
		this.endAddress = endAddress;
	}

	public String getEndAddress() {
		return endAddress;
	}
	
	public void setStartOdometer(double startOdometer) {
		this.startOdometer = startOdometer;
	}

	public double getStartOdometer() {
		return startOdometer;
	}

	public void setEndOdometer(double endOdometer) {
		this.endOdometer = endOdometer;
	}

	public double getEndOdometer() {
		return endOdometer;
	}	

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	
	public String getEndTime() {
		return endTime;
	}	
	
	public void setTax1Percent(double tax1Percent) {
		this.tax1Percent = tax1Percent;	
	}
	
	public double getTax1Percent() {
		return tax1Percent;
	}	
	
	public void setTax2Percent(double tax2Percent) {
		this.tax2Percent = tax2Percent;
	}
	
	public double getTax2Percent() {
		return tax2Percent;
	}
	
	public void setTax1Amount(double tax1Amount) {
		this.tax1Amount = tax1Amount;
	}
	
	public double getTax1Amount() {
		return tax1Amount;
	}	
	
	public void setTax2Amount(double tax2Amount) {
		this.tax2Amount = tax2Amount;
	}
	
	public double getTax2Amount() {
		return tax2Amount;
	}	
	
	public String getParentIdOnServer() {
		return parentIdOnServer;
	}
	
	public void setParentIdOnServer(String parentIdOnServer) {
		this.parentIdOnServer = parentIdOnServer;
	}
	
	public String getFiledBy() {
		return filedBy;
	}

	public void setFiledBy(String filedBy) {
		this.filedBy = filedBy;
	}	
	
	/////////////////////////////////////////////////////////////////////////////
    // toString()
    /////////////////////////////////////////////////////////////////////////////

    private static final String EXPENSE_DETAILS_ITEM_ID = "ExpenseDetailsItem {serverId: ";
    /**
     * Every label after the opening one starts with ", ", so appending label and value pairs in
     * sequence yields a comma-separated list; the opening label carries the "{" that the final '}'
     * closes.
     */
    private static final String FILED_BY = ", filedBy: ";
    private static final String EXPENSE_TYPE = ", expenseType: ";
    private static final String BUSINESS_WORKFLOW_STATE = ", businessWorkflowState: ";
    private static final String CREDIT_CARD_TRANSACTION = ", creditCardTransaction: ";
    private static final String REVIEWED_CC_TRANSACTION = ", \u2013\u00b0\u2013\u00b0TReviewed: ";
    private static final String HAS_IMAGE = ", hasImage: ";
    private static final String VENDOR = ", vendor: ";
    private static final String AMOUNT = ", amount: ";
    private static final String DISTANCE = ", distance: ";
    private static final String MILEAGE_RATE = ", mileageRate: ";
    private static final String START_ADDRESS = ", startAddress: ";
    private static final String END_ADDRESS = ", endAddress: ";
    private static final String START_ODOMETER = ", startOdometer: ";
    private static final String END_ODOMETER = ", endOdometer: ";
    private static final String TIME_EXPENSE_UNIT = ", timeExpenseMeasureUnit: ";
    private static final String TIME_EXPENSE_RATE = ", timeExpenseRate: ";
    private static final String START_TIME = ", startTime: ";
    private static final String END_TIME = ", endTime: ";
    private static final String TAX1_PERCENT = ", tax1%: ";
    private static final String TAX2_PERCENT = ", tax2%: ";
    private static final String TAX1_AMOUNT = ", tax1Amount: ";
    private static final String TAX2_AMOUNT = ", tax2Amount: ";
    private static final String PARENT_ID_ON_SERVER = ", parentIdOnServer: ";
    private static final String FIELD1 = ", field1: ";
    private static final String FIELD2 = ", field2: ";
    private static final String FIELD3 = ", field3: ";
    private static final String FIELD4 = ", field4: ";
    private static final String FIELD5 = ", field5: ";
    private static final String FIELD6 = ", field6: ";
    private static final String FIELD7 = ", field7: ";
    /**
     * The label marks the date as device time, which is how toString presents the stored string.
     */
    private static final String DATE = ", date (in device time): ";
    private static final String DESCRIPTION = ", description: ";
    
    @Override
    public String toString() {
        // 256 is only a starting capacity; StringBuilder grows if the text is longer.
        final StringBuilder sb = new StringBuilder(256);
        sb.append(EXPENSE_DETAILS_ITEM_ID).append(this.serverId);
        sb.append(FILED_BY).append(this.filedBy);
        // The type is shown through the Expense helper, while the branch below still tests the raw
        // int.
        sb.append(EXPENSE_TYPE).append(Expense.getExpenseTypeAsString(expenseType));
        sb.append(BUSINESS_WORKFLOW_STATE).append(Expense.getBusinessWorkflowStateForToString(businessWorkflowState));
        sb.append(CREDIT_CARD_TRANSACTION).append(this.creditCardTransaction);
        sb.append(REVIEWED_CC_TRANSACTION).append(this.creditCardTransactionReviewed);
        sb.append(HAS_IMAGE).append(this.hasImage);
        sb.append(VENDOR).append(vendor);
        // The common head ends here, so every expense, whatever its type, shows serverId through
        // amount.
        sb.append(AMOUNT).append(amount);
        
        // type-specific details: 1 = mileage, 2 = time, 0 = general
        if ( expenseType == 1) {
        	
        	// Distance and mileage rate use default number formatting, while the odometer lines
        	// below go through NumberHelper.format.
        	sb.append(DISTANCE).append(distance);
        	sb.append(MILEAGE_RATE).append(mileageRate);
        	sb.append(START_ADDRESS).append(startAddress);
        	sb.append(END_ADDRESS).append(endAddress);
        	// Odometer readings are doubles passed through NumberHelper.format, so their text can
        	// differ from the raw distance value above.
        	sb.append(START_ODOMETER).append(NumberHelper.format(startOdometer));
        	sb.append(END_ODOMETER).append(NumberHelper.format(endOdometer));
        		       	
        } else if ( expenseType == 2) {
        	        	
        	// Rate and unit are appended as raw numbers, and the times as the stored strings.
        	sb.append(TIME_EXPENSE_RATE).append(timeExpenseRate);
        	sb.append(TIME_EXPENSE_UNIT).append(timeExpenseMeasureUnit);
        	sb.append(START_TIME).append(startTime);
        	sb.append(END_TIME).append(endTime);	
        	   	
        } else if ( expenseType == 0) {
        	        	
        	// All four tax values go through NumberHelper.format, and the parent id follows as a
        	// plain string.
        	sb.append(TAX1_PERCENT).append(NumberHelper.format(tax1Percent));
        	sb.append(TAX2_PERCENT).append(NumberHelper.format(tax2Percent));
        	sb.append(TAX1_AMOUNT).append(NumberHelper.format(tax1Amount));
        	sb.append(TAX2_AMOUNT).append(NumberHelper.format(tax2Amount));
        	sb.append(PARENT_ID_ON_SERVER).append(parentIdOnServer);   	
        	   	
        } 
          
        // The tail is written for every type, including values outside 0 to 2; for expenseType 5
        // the text runs from amount straight to the date.
        sb.append(DATE).append(date);
        sb.append(FIELD1).append(field1).append(FIELD2).append(field2);
        sb.append(FIELD3).append(field3).append(FIELD4).append(field4);
        sb.append(FIELD5).append(field5).append(FIELD6).append(field6);
        sb.append(FIELD7).append(field7);
        sb.append(DESCRIPTION).append(description);
        // This closes the brace that the first label opened, so the output always has matching
        // braces.
        sb.append('}');

        // A new String is built on each call, and toString does not cache it.
        return sb.toString();
    }	


}
