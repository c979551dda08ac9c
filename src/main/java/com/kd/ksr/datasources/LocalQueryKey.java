package com.kd.ksr.datasources;

/**
 * Cache key for a local query, made from the schema name and the qualification text.
 */
public class LocalQueryKey {
    private String schemaName;
    private String qualification;
    
    public LocalQueryKey (String schemaName, String qualification) {
        this.schemaName = schemaName;
        this.qualification = qualification;
    }

    public String getQualification() {
        return qualification;
    }

    public String getSchemaName() {
        return schemaName;
    }

        
    @Override
    public boolean equals(Object obj) {
        // Equality is decided by comparing hash codes alone, so different keys that hash alike
        // count as equal.
        if (obj == null || this.getClass() != obj.getClass() || (this.hashCode() != obj.hashCode())) { 
                return false;
        }
        return true;
    }
    
    @Override
    public int hashCode() {
        String hashString = this.schemaName + "-" + this.qualification;
        return hashString.hashCode();
    }
}
