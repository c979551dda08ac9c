# Helper methods for the template access policies in ../policies.rb, which loads this file
# with `require 'policy_helpers'` and makes the methods available inside its policies with
# `helpers PolicyHelpers`. Inside a policy, `user` is the user's AR context (nil when the user
# is not logged in).
module PolicyHelpers
  # True when the request comes from a logged-in user.
  def logged_in?
    !user.nil? && !user.getUserName.to_s.strip.empty?
  end

  # True when the logged-in user is an AR administrator.
  def administrator?
    logged_in? && user.isAdminUser
  end
end
