/*
 * Serves as a map key for a query against a named schema with a given qualification string, equal
 * when both parts are equal.
 */
package com.kd.ksr.datasources;

import java.util.Objects;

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
        // Equality compares the schema name and qualification directly.
        if (obj == null || this.getClass() != obj.getClass()) { 
                return false;
        }
        LocalQueryKey other = (LocalQueryKey) obj;
        return Objects.equals(this.schemaName, other.schemaName) && Objects.equals(this.qualification, other.qualification);
    }
    
    @Override
    public int hashCode() {
        // Equal keys build the same string and hash alike; different keys such as schema a-b with
        // c and schema a with b-c can share a hash, and equals tells them apart.
        String hashString = this.schemaName + "-" + this.qualification;
        return hashString.hashCode();
    }
}
